/*
 * Handles the Cancel button of the expired-account alert in fetchQuickBookings. It dismisses the
 * dialog, ignoring any error from that, then signs out through AccessControlApplication, skipping
 * sign-out when the fragment has no activity.
 */
package com.galvanix.accesscontrol.fragments;

import android.app.Activity;
import android.content.DialogInterface;

import com.annimon.stream.Optional;
import com.galvanix.accesscontrol.AccessControlApplication;

class DismissAndSignOutClickListener implements DialogInterface.OnClickListener {
    final BookingsFragment bookingsFragment;

    DismissAndSignOutClickListener(BookingsFragment bookingsFragment) {
        this.bookingsFragment = bookingsFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            dialog.dismiss();
        } catch (Exception ex) {
            //Insignificant exception.
        }

        Optional.ofNullable(bookingsFragment.getActivity())
                .map(Activity::getApplication)
                .executeIfPresent(application -> ((AccessControlApplication) application).signOut());
    }
}
