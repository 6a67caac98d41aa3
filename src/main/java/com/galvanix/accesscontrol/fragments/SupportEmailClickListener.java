/*
 * Handles the email-support button of the expired-account alert. It builds a subject from the app
 * name, a registration-request label and the server message, and fills the support template with
 * the member number, client name, customer ID and member name from AppData. Both are passed to
 * MainActivity.sendSupportEmail, and nothing is sent when the fragment is detached.
 */
package com.galvanix.accesscontrol.fragments;

import android.content.DialogInterface;

import com.galvanix.accesscontrol.MainActivity;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;

class SupportEmailClickListener implements DialogInterface.OnClickListener {
    final BookingsFragment bookingsFragment;
    final String message;

    SupportEmailClickListener(BookingsFragment bookingsFragment, String message) {
        this.bookingsFragment = bookingsFragment;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String subject = String.format("%s - " + bookingsFragment.getString(R.string.registration_request) + " - %s", bookingsFragment.getResources().getString(R.string.app_name), message);
        String emailMessage = String.format(bookingsFragment.getResources().getString(R.string.email_support_template),
                AppData.getInstance().getMemberNumber(), AppData.getInstance().getClientName(),
                AppData.getInstance().getCustomerID(), AppData.getInstance().getMemberName());

        if (bookingsFragment.getActivity() != null) {
            ((MainActivity) bookingsFragment.getActivity()).sendSupportEmail(subject, emailMessage);
        }
    }
}
