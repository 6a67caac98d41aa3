/*
 * Stand-in for Fabric Crashlytics (com.crashlytics.android), which no registry serves any more.
 * A plain stand-in: crash reports and keys go to the device log instead of a crash-reporting service.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag == null ? TAG : tag, String.valueOf(msg));
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logged exception", throwable);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }
}
