// Stand-in for the maker's SDK (not served anywhere), written from the app's calls.
package com.galvanix.openitemsdk.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    private static final String TAG = "PermissionHelper";

    /** Every permission the app's manifest asks for. */
    public static String[] allPermissions(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null ? info.requestedPermissions : new String[0];
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "allPermissions", e);
            return new String[0];
        }
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** True when all are granted; otherwise asks for the missing ones (the answer goes to the activity). */
    public static boolean isPermissionGrantedAndRequest(Context context, Activity activity, String... permissions) {
        String[] missing = missing(context, permissions);
        if (missing.length == 0) return true;
        ActivityCompat.requestPermissions(activity, missing, requestCode(missing));
        return false;
    }

    /** True when all are granted; otherwise asks for the missing ones (the answer goes to the fragment). */
    public static boolean isPermissionGrantedAndRequest(Context context, Fragment fragment, String... permissions) {
        String[] missing = missing(context, permissions);
        if (missing.length == 0) return true;
        fragment.requestPermissions(missing, requestCode(missing));
        return false;
    }

    private static String[] missing(Context context, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!isPermissionGranted(context, permission)) missing.add(permission);
        }
        return missing.toArray(new String[0]);
    }

    // The request codes the app's onRequestPermissionsResult handlers expect.
    private static int requestCode(String[] permissions) {
        if (permissions.length > 1) return 174;
        switch (permissions[0]) {
            case Manifest.permission.CALL_PHONE: return 171;
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION: return 172;
            case Manifest.permission.RECORD_AUDIO: return 173;
            case Manifest.permission.READ_CONTACTS: return 175;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_EXTERNAL_STORAGE: return 176;
            default: return 170;
        }
    }
}
