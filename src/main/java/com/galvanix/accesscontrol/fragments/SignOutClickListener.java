/*
 * Handles the OK button of non-expiry 702 errors in fetchQuickBookings. It signs out through
 * AccessControlApplication and does nothing once the fragment is detached and getActivity()
 * returns null.
 */
package com.galvanix.accesscontrol.fragments;

import android.app.Activity;
import android.content.DialogInterface;

import com.annimon.stream.Optional;
import com.galvanix.accesscontrol.AccessControlApplication;

class SignOutClickListener implements DialogInterface.OnClickListener {
    final BookingsFragment bookingsFragment;

    SignOutClickListener(BookingsFragment bookingsFragment) {
        this.bookingsFragment = bookingsFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Optional.ofNullable(bookingsFragment.getActivity())
                .map(Activity::getApplication)
                .executeIfPresent(application -> ((AccessControlApplication) application).signOut());
    }
}
