/*
 * Connects a SettingsFragment to its inflated layout: the constructor stores the required button
 * view in the fragment's field, and unbind nulls that field and drops the fragment.
 */
package com.galvanix.accesscontrol.fragments;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvanix.accesscontrol.R;

/**
 * Binds only the app-settings button. Its unbind throws on a second call.
 */
public class SettingsFragment_ViewBinding implements Unbinder {
  private SettingsFragment target;

  public SettingsFragment_ViewBinding(SettingsFragment target, View source) {
    this.target = target;

    target.btnSettingsManageDeviceSettings = Utils.findRequiredView(source, R.id.btnSettingsManageDeviceSettings, "field 'btnSettingsManageDeviceSettings'");
  }

  @Override
  public void unbind() {
    SettingsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the field makes any repeated unbind fail the null check above.
    this.target = null;

    target.btnSettingsManageDeviceSettings = null;
  }
}
