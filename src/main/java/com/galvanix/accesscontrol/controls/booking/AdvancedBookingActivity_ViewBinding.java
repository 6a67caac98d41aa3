/*
 * Binds AdvancedBookingActivity's header, its done and cancel buttons and four booking text fields
 * from the layout, and loads two network-error strings from resources, under ButterKnife's
 * Unbinder contract. The constructor writes straight into the activity's fields. unbind later
 * nulls the view fields and may be called only once.
 */
package com.galvanix.accesscontrol.controls.booking;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvanix.accesscontrol.R;

public class AdvancedBookingActivity_ViewBinding implements Unbinder {
  private AdvancedBookingActivity target;

  public AdvancedBookingActivity_ViewBinding(AdvancedBookingActivity target) {
    // Without an explicit root, views are looked up in the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public AdvancedBookingActivity_ViewBinding(AdvancedBookingActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has the wrong type, and the quoted field
    // name appears in that error.
    target.header = Utils.findRequiredViewAsType(source, R.id.title, "field 'header'", TextView.class);
    target.doneButton = Utils.findRequiredViewAsType(source, R.id.done, "field 'doneButton'", Button.class);
    target.cancelButton = Utils.findRequiredViewAsType(source, R.id.cancel, "field 'cancelButton'", Button.class);
    target.bookingDate = Utils.findRequiredViewAsType(source, R.id.etAdvancedBookingDate, "field 'bookingDate'", EditText.class);
    target.bookingVisitor = Utils.findRequiredViewAsType(source, R.id.etAdvancedBookingVisitor, "field 'bookingVisitor'", EditText.class);
    target.bookingVisitorType = Utils.findRequiredViewAsType(source, R.id.etAdvancedBookingVisitorType, "field 'bookingVisitorType'", EditText.class);
    target.bookingDeliveryMethod = Utils.findRequiredViewAsType(source, R.id.etAdvancedBookingDeliveryMethod, "field 'bookingDeliveryMethod'", EditText.class);
    Context context = source.getContext();
    Resources res = context.getResources();
    // The strings are resolved once, at bind time, from the source view's context.
    target.errorTitle = res.getString(R.string.Network_Result_Error_Title);
    target.errorMsg = res.getString(R.string.Network_Result_Error_Message);
  }

  @Override
  public void unbind() {
    AdvancedBookingActivity target = this.target;
    // A second unbind call fails instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    target.header = null;
    target.doneButton = null;
    target.cancelButton = null;
    target.bookingDate = null;
    target.bookingVisitor = null;
    target.bookingVisitorType = null;
    target.bookingDeliveryMethod = null;
  }
}
