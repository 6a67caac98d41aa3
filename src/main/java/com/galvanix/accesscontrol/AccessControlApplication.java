/*
 * Holds the process-wide state the rest of the app reaches through static calls. onCreate stores
 * the one Application object as the app context, sets up the SDK and the FontAwesome icon module,
 * and registers this class for activity lifecycle callbacks. Those callbacks count started minus
 * stopped activities, and getIsVisible reads that count. MainActivity registers and clears itself
 * through setMainActivity, so signOut can finish it before starting a fresh task. The class also
 * keeps the last known location and small helpers for package checks, flavor checks, hashing and
 * Crashlytics keys.
 */
package com.galvanix.accesscontrol;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import java.security.MessageDigest;

/**
 * Acts as its own lifecycle listener, so the activity counter lives in this class next to the code
 * that reads it.
 */
public class AccessControlApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static AccessControlApplication instance;
    private static Location location;
    /**
     * Goes up in onActivityStarted and down in onActivityStopped. For example, with two screens
     * started and one stopped it is 1, so the app counts as visible.
     */
    private static int startedActivities;
    private MainActivity mainActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because getAppContext, isAppInstalled and AppData all go through instance, so
        // they depend on onCreate having run.
        instance = this;
        OpenItemSDK.initialize(this);
        // The {fa-...} icons in IconTextView texts
        Iconify.with(new FontAwesomeModule());
        // Without this registration the counter stays at zero and getIsVisible always returns
        // false.
        registerActivityLifecycleCallbacks(this);
    }

    public static Context getAppContext() {
        return instance;
    }

    /** The running MainActivity, or null when none is up. */
    public MainActivity getMainActivity() {
        return mainActivity;
    }

    void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    /** True while any of the app's screens is in the foreground. */
    public static boolean getIsVisible() {
        return startedActivities > 0;
    }

    public static Location getLocation() {
        return location;
    }

    public static void setLocation(Location value) {
        location = value;
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            // Flag 0 asks for no extra package details; all that matters is whether the lookup
            // throws.
            instance.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isGloportal() {
        return "gloportal".equals(BuildConfig.FLAVOR_client);
    }

    /** A SHA-256 hex digest of the value, identifying this registration. */
    public static String generateRegistrationHash(String value) {
        try {
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"))) {
                // Each byte becomes two lowercase hex digits, so the 32-byte SHA-256 digest gives
                // a 64-character string; a negative byte such as -1 prints as "ff".
                hash.append(String.format("%02x", b));
            }
            return hash.toString();
        } catch (Exception e) {
            Crashlytics.logException(e);
            // On any failure the exception is logged and the empty string is returned, so callers
            // get a value rather than an exception.
            return "";
        }
    }

    public static void setCrashlyticsUserKeys() {
        Crashlytics.setString("MemberNumber", AppData.getInstance().getMemberNumber());
        Crashlytics.setString("ClientName", AppData.getInstance().getClientName());
        Crashlytics.setString("CustomerID", AppData.getInstance().getCustomerID());
    }

    /** Clears the registration and starts again from the registration screen. */
    public void signOut() {
        // Registration is cleared before the restart, so the new MainActivity finds the phone
        // unregistered and opens the registration screen.
        AppData.getInstance().setIsRegistered(false);
        AppData.getInstance().setMemberNumber("");
        AppData.getInstance().setIsRegistrationOTPSent(false);
        if (mainActivity != null) {
            mainActivity.finish();
        }
        // NEW_TASK is needed to start an activity from the Application context, and CLEAR_TASK
        // removes any remaining screens from the task.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Override public void onActivityStarted(Activity activity) { startedActivities++; }
    @Override public void onActivityStopped(Activity activity) { startedActivities--; }
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityResumed(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
