/*
 * Connects the activity's annotated fields to their views, found by id under a root view, and
 * loads its four string fields from resources. The one-argument constructor uses the window's
 * decor view as that root, so it has to run after setContentView. unbind nulls the target
 * reference and every view field. The string fields are left set, and a second unbind call throws.
 */
package com.galvanix.accesscontrol.controls.booking;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvanix.accesscontrol.R;

public class DeliveriesAndCollectionsActivity_ViewBinding implements Unbinder {

    /**
     * Non-null from construction until unbind; its null state marks the bindings as cleared.
     */
    private DeliveriesAndCollectionsActivity target;

    @UiThread
    public DeliveriesAndCollectionsActivity_ViewBinding(DeliveriesAndCollectionsActivity target) {
        // The decor view holds the whole window, so every id set by setContentView can be found
        // under it.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public DeliveriesAndCollectionsActivity_ViewBinding(DeliveriesAndCollectionsActivity target, View source) {
        this.target = target;

        target.header = Utils.findRequiredViewAsType(source, R.id.title, "field 'header'", TextView.class);
        target.doneButton = Utils.findRequiredViewAsType(source, R.id.done, "field 'doneButton'", Button.class);
        target.cancelButton = Utils.findRequiredViewAsType(source, R.id.cancel, "field 'cancelButton'", Button.class);
        target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", LinearLayout.class);
        target.typeOfService = Utils.findRequiredViewAsType(source, R.id.etTypeOfService, "field 'typeOfService'", EditText.class);
        target.companyName = Utils.findRequiredViewAsType(source, R.id.etCompanyName, "field 'companyName'", AutoCompleteTextView.class);
        target.referenceNumber = Utils.findRequiredViewAsType(source, R.id.etReferenceNumber, "field 'referenceNumber'", EditText.class);
        target.startDate= Utils.findRequiredViewAsType(source, R.id.etScheduleStartDate, "field 'startDate'", EditText.class);
        target.endDate= Utils.findRequiredViewAsType(source, R.id.etScheduleEndDate, "field 'endDate'", EditText.class);
        // loading is found as a plain View, with no type check.
        target.loading = Utils.findRequiredView(source, R.id.loading, "field 'loading'");

        // Strings are read through the root view's context, so they follow its resource
        // configuration.
        Context context = source.getContext();
        Resources res = context.getResources();
        target.successTitle = res.getString(R.string.DeliveriesCollections_Success_Title);
        target.successMsg = res.getString(R.string.DeliveriesCollections_Success_Message);
        target.errorTitle = res.getString(R.string.Network_Result_Error_Title);
        target.errorMsg = res.getString(R.string.Network_Result_Error_Message);
    }

    @Override
    @CallSuper
    public void unbind() {
        DeliveriesAndCollectionsActivity target = this.target;
        // A repeated unbind fails here instead of clearing fields a second time.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The reference is dropped first, so any later unbind takes the throw above.
        this.target = null;

        // Only the view fields are nulled; successTitle, successMsg, errorTitle and errorMsg keep
        // their values.
        target.header = null;
        target.doneButton = null;
        target.cancelButton = null;
        target.container = null;
        target.typeOfService = null;
        target.companyName = null;
        target.referenceNumber = null;
        target.startDate = null;
        target.endDate = null;
        target.loading = null;
    }
}
