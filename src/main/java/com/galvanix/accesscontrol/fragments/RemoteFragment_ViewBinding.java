/*
 * Binds the RemoteFragment's views and two network-error strings from an inflated layout, and
 * clears the view bindings again on unbind. The constructor looks up each required view by id and
 * assigns it straight into the fragment's fields. The Resources come from the source view's own
 * context. unbind() may run only once: it drops the target first and then nulls the view fields.
 */
package com.galvanix.accesscontrol.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvanix.accesscontrol.R;
import com.galvanix.openitemsdk.controls.SwipeRefreshLayout;

public class RemoteFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment between bind and unbind; null means unbind() has already run.
   */
  private RemoteFragment target;

  /**
   * ButterKnife's findRequired* helpers throw if an id is absent from source, and the quoted field
   * name only goes into that error message, so a layout missing any of these ids fails here.
   */
  public RemoteFragment_ViewBinding(RemoteFragment target, View source) {
    this.target = target;

    target.viewRemoteButtons = Utils.findRequiredViewAsType(source, R.id.viewRemoteButtons, "field 'viewRemoteButtons'", LinearLayout.class);
    target.viewRemoteList = Utils.findRequiredViewAsType(source, R.id.viewRemoteList, "field 'viewRemoteList'", LinearLayout.class);
    // add_container is bound as a plain View with no cast, so the field can hold any container
    // type. The same applies to info_container below.
    target.btnRemoteAddEventRow = Utils.findRequiredView(source, R.id.add_container, "field 'btnRemoteAddEventRow'");
    target.btnRemoteEditEvent = Utils.findRequiredViewAsType(source, R.id.btnRemoteEditEvent, "field 'btnRemoteEditEvent'", Button.class);
    target.btnRemoteAddEvent = Utils.findRequiredViewAsType(source, R.id.btnRemoteAddEvent, "field 'btnRemoteAddEvent'", Button.class);
    target.btnRemoteWhatIsThisForText = Utils.findRequiredView(source, R.id.info_container, "field 'btnRemoteWhatIsThisForText'");
    target.btnRemoteCancel = Utils.findRequiredViewAsType(source, R.id.btnRemoteCancel, "field 'btnRemoteCancel'", Button.class);
    target.viewRemoteSwipeContainer = Utils.findRequiredViewAsType(source, R.id.viewRemoteSwipeContainer, "field 'viewRemoteSwipeContainer'", SwipeRefreshLayout.class);
    target.lstRemoteEvents = Utils.findRequiredViewAsType(source, R.id.lstRemoteEvents, "field 'lstRemoteEvents'", ListView.class);
    target.loading = Utils.findRequiredView(source, R.id.loading, "field 'loading'");

    Context context = source.getContext();
    Resources res = context.getResources();

    // The two error strings are read once at bind time and stay fixed for the fragment's life.
    target.errorTitle                           = res.getString(R.string.Network_Result_Error_Title);
    target.errorMsg                             = res.getString(R.string.Network_Result_Error_Message);
  }

  @Override
  public void unbind() {
    RemoteFragment target = this.target;
    // A second unbind() call fails fast here instead of silently nulling fields on a stale
    // fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields are touched, so a later unbind() call hits the
    // check above.
    this.target = null;

    target.viewRemoteButtons = null;
    target.viewRemoteList = null;
    target.btnRemoteAddEventRow = null;
    target.btnRemoteEditEvent = null;
    target.btnRemoteAddEvent = null;
    target.btnRemoteWhatIsThisForText = null;
    target.btnRemoteCancel = null;
    target.viewRemoteSwipeContainer = null;
    target.lstRemoteEvents = null;
    target.loading = null;
  }
}
