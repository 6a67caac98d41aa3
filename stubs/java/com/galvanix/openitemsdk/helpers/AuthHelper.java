// Stand-in for the maker's SDK (not served): AuthHelper, written from the app's calls.
package com.galvanix.openitemsdk.helpers;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/** Asks for the device credential (PIN, pattern, password); the result comes back with request code 252. */
public class AuthHelper {
    private static final String TAG = "AuthHelper";
    public static final int REQUEST_CODE_AUTHENTICATE = 252;

    public interface AuthenticationCallbacks {
        void onAuthenticationComplete(boolean authenticated);
        void onAuthenticationError(Exception e);
    }

    /**
     * A callbacks object that is a Fragment starts the screen itself, so its onActivityResult gets 252.
     * Without a secure lock screen there is nothing to confirm: onAuthenticationError is called.
     */
    public static void launchAuthenticationProcess(AppCompatActivity activity, AuthenticationCallbacks callbacks) {
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        Intent intent = null;
        if (keyguardManager != null && keyguardManager.isKeyguardSecure()) {
            intent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
        }
        if (intent == null) {
            Log.w(TAG, "No secure lock screen is set up on this device.");
            callbacks.onAuthenticationError(new IllegalStateException("No secure lock screen is set up on this device."));
            return;
        }
        if (callbacks instanceof Fragment) {
            ((Fragment) callbacks).startActivityForResult(intent, REQUEST_CODE_AUTHENTICATE);
        } else {
            activity.startActivityForResult(intent, REQUEST_CODE_AUTHENTICATE);
        }
    }
}
