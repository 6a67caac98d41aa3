/*
 * Binds the widgets of the email-support layout to typed fields, so callers reach each view
 * through this object instead of looking it up themselves. Both inflate overloads build the view
 * tree from the layout and pass its root to bind. bind finds every required child by id, casts the
 * root, and hands all of them to the private constructor. getRoot returns that root. If any
 * required child is absent, bind throws instead of returning a partly filled binding.
 */
package com.galvanix.accesscontrol.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.galvanix.accesscontrol.R;

/**
 * Instances come only from bind, because the constructor is private; every field is set once in
 * the constructor and never reassigned.
 */
public final class ActivityEmailSupportBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final FloatingActionButton btnSend;

  @NonNull
  public final TextInputLayout contactNumberContainer;

  /**
   * Holds the same object as rootView, because bind uses the root itself for both.
   */
  @NonNull
  public final CoordinatorLayout container;

  @NonNull
  public final TextInputLayout estateContainer;

  @NonNull
  public final AutoCompleteTextView etContactName;

  @NonNull
  public final AutoCompleteTextView etContactNumber;

  @NonNull
  public final AutoCompleteTextView etEstateComplex;

  @NonNull
  public final AutoCompleteTextView etMessage;

  @NonNull
  public final EditText etSubject;

  @NonNull
  public final AutoCompleteTextView etUnitStandNumber;

  @NonNull
  public final TextInputLayout messageContainer;

  @NonNull
  public final TextView tvContactNumber;

  @NonNull
  public final TextView tvEstateComplex;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvSubject;

  @NonNull
  public final TextView tvUnitStandNumber;

  @NonNull
  public final TextInputLayout unitContainer;

  /**
   * Takes the views in the order bind found them and does no checks of its own, so each argument
   * must already be non-null.
   */
  private ActivityEmailSupportBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton btnBack, @NonNull FloatingActionButton btnSend,
      @NonNull TextInputLayout contactNumberContainer, @NonNull CoordinatorLayout container,
      @NonNull TextInputLayout estateContainer, @NonNull AutoCompleteTextView etContactName,
      @NonNull AutoCompleteTextView etContactNumber, @NonNull AutoCompleteTextView etEstateComplex,
      @NonNull AutoCompleteTextView etMessage, @NonNull EditText etSubject,
      @NonNull AutoCompleteTextView etUnitStandNumber, @NonNull TextInputLayout messageContainer,
      @NonNull TextView tvContactNumber, @NonNull TextView tvEstateComplex, @NonNull TextView tvName,
      @NonNull TextView tvSubject, @NonNull TextView tvUnitStandNumber,
      @NonNull TextInputLayout unitContainer) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSend = btnSend;
    this.contactNumberContainer = contactNumberContainer;
    this.container = container;
    this.estateContainer = estateContainer;
    this.etContactName = etContactName;
    this.etContactNumber = etContactNumber;
    this.etEstateComplex = etEstateComplex;
    this.etMessage = etMessage;
    this.etSubject = etSubject;
    this.etUnitStandNumber = etUnitStandNumber;
    this.messageContainer = messageContainer;
    this.tvContactNumber = tvContactNumber;
    this.tvEstateComplex = tvEstateComplex;
    this.tvName = tvName;
    this.tvSubject = tvSubject;
    this.tvUnitStandNumber = tvUnitStandNumber;
    this.unitContainer = unitContainer;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // Returns the root that was passed to bind, which is the top of the inflated tree rather than
    // any parent it was added to.
    return rootView;
  }

  @NonNull
  public static ActivityEmailSupportBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so nothing is attached and the inflater has no parent from which to
    // build layout params for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEmailSupportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false and adds the view itself afterwards, so root is the
    // layout's own root and never the parent. When attachToParent is true, parent must be non-null
    // or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_email_support, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEmailSupportBinding bind(@NonNull View rootView) {
    // Holds the id of the most recent lookup, so after a break it names the view that was not
    // found.
    int id;
    // Seventeen lookups run in a fixed order; a null result breaks out of this labeled block, and
    // only when all succeed is the return reached. Only the first missing view is reported: if
    // btnSend is absent, id still holds R.id.btnSend at the break, and the exception names that
    // resource.
    missingId: {
      id = R.id.btnBack;
      MaterialButton btnBack = rootView.findViewById(id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnSend;
      FloatingActionButton btnSend = rootView.findViewById(id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.contact_number_container;
      TextInputLayout contactNumberContainer = rootView.findViewById(id);
      if (contactNumberContainer == null) {
        break missingId;
      }

      // The root is cast directly instead of being looked up, so a root that is not a
      // CoordinatorLayout fails here with a ClassCastException rather than the missing-view error.
      CoordinatorLayout container = (CoordinatorLayout) rootView;

      id = R.id.estate_container;
      TextInputLayout estateContainer = rootView.findViewById(id);
      if (estateContainer == null) {
        break missingId;
      }

      id = R.id.etContactName;
      AutoCompleteTextView etContactName = rootView.findViewById(id);
      if (etContactName == null) {
        break missingId;
      }

      id = R.id.etContactNumber;
      AutoCompleteTextView etContactNumber = rootView.findViewById(id);
      if (etContactNumber == null) {
        break missingId;
      }

      id = R.id.etEstateComplex;
      AutoCompleteTextView etEstateComplex = rootView.findViewById(id);
      if (etEstateComplex == null) {
        break missingId;
      }

      id = R.id.etMessage;
      AutoCompleteTextView etMessage = rootView.findViewById(id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.etSubject;
      // Unlike the other et fields, this one is typed as a plain EditText. findViewById casts its
      // result to the declared type, so a view of an incompatible type under this id fails with a
      // ClassCastException rather than reaching the null check.
      EditText etSubject = rootView.findViewById(id);
      if (etSubject == null) {
        break missingId;
      }

      id = R.id.etUnitStandNumber;
      AutoCompleteTextView etUnitStandNumber = rootView.findViewById(id);
      if (etUnitStandNumber == null) {
        break missingId;
      }

      id = R.id.message_container;
      TextInputLayout messageContainer = rootView.findViewById(id);
      if (messageContainer == null) {
        break missingId;
      }

      id = R.id.tvContactNumber;
      TextView tvContactNumber = rootView.findViewById(id);
      if (tvContactNumber == null) {
        break missingId;
      }

      id = R.id.tvEstateComplex;
      TextView tvEstateComplex = rootView.findViewById(id);
      if (tvEstateComplex == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = rootView.findViewById(id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvSubject;
      TextView tvSubject = rootView.findViewById(id);
      if (tvSubject == null) {
        break missingId;
      }

      id = R.id.tvUnitStandNumber;
      TextView tvUnitStandNumber = rootView.findViewById(id);
      if (tvUnitStandNumber == null) {
        break missingId;
      }

      id = R.id.unit_container;
      TextInputLayout unitContainer = rootView.findViewById(id);
      if (unitContainer == null) {
        break missingId;
      }

      return new ActivityEmailSupportBinding((CoordinatorLayout) rootView, btnBack, btnSend,
          contactNumberContainer, container, estateContainer, etContactName, etContactNumber,
          etEstateComplex, etMessage, etSubject, etUnitStandNumber, messageContainer,
          tvContactNumber, tvEstateComplex, tvName, tvSubject, tvUnitStandNumber, unitContainer);
    }
    // Turns the failing numeric id into its resource name, of the form package:id/entry, so the
    // message shows which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
