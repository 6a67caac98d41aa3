// Stand-in for the maker's SDK (not served anywhere), written from the app's calls.
package com.galvanix.openitemsdk.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvanix.openitemsdk.OpenItemSDK;

public class AppPreferences {
    private static final String PREFS_NAME = "app_preferences";
    private static AppPreferences instance;

    // Callers may pass an Activity that is not attached yet (a field initializer), so the
    // preferences are opened on use through the SDK's application context.
    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return OpenItemSDK.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
