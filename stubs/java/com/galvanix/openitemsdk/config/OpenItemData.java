// Stand-in for the maker's SDK (not served anywhere), written from the app's calls.
package com.galvanix.openitemsdk.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galvanix.openitemsdk.OpenItemSDK;

public class OpenItemData {
    private static final String PREFS_NAME = "openitem";
    private static OpenItemData instance;

    // Process-lifetime state: a passcode entered once holds until the app is restarted.
    private String mobileAppPasscode;
    private volatile boolean inBackground;

    public static synchronized OpenItemData getInstance() {
        if (instance == null) {
            instance = new OpenItemData();
        }
        return instance;
    }

    /** The last 9 digits of a phone number (its national part), ignoring anything that is not a digit. */
    public static String getDigits9(String number) {
        if (number == null) return "";
        String digits = number.replaceAll("[^0-9]", "");
        return digits.length() > 9 ? digits.substring(digits.length() - 9) : digits;
    }

    private SharedPreferences prefs() {
        return OpenItemSDK.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getBaseUrl() {
        return prefs().getString("BaseUrl", "");
    }

    /** The base URL is kept with a trailing "/" so that "{0}Contacts/..." URLs join correctly. */
    public void setBaseUrl(String baseUrl) {
        if (!TextUtils.isEmpty(baseUrl) && !baseUrl.endsWith("/")) baseUrl += "/";
        prefs().edit().putString("BaseUrl", baseUrl).apply();
    }

    public String getMemberNumber() {
        return prefs().getString("MemberNumber", "");
    }

    public void setMemberNumber(String memberNumber) {
        prefs().edit().putString("MemberNumber", memberNumber).apply();
    }

    public boolean getIsRegistered() {
        return prefs().getBoolean("IsRegistered", false);
    }

    public void setIsRegistered(boolean isRegistered) {
        prefs().edit().putBoolean("IsRegistered", isRegistered).apply();
    }

    public String getClientConfigKey() {
        return prefs().getString("ClientConfigKey", "");
    }

    public void setClientConfigKey(String clientConfigKey) {
        prefs().edit().putString("ClientConfigKey", clientConfigKey).apply();
    }

    public boolean getMobileAppPasscodeEffective() {
        return !TextUtils.isEmpty(mobileAppPasscode);
    }

    public void setMobileAppPasscode(String passcode) {
        mobileAppPasscode = passcode;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public void setIsInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public boolean getShouldCheckMobileData() {
        return prefs().getBoolean("ShouldCheckMobileData", false);
    }

    public boolean getMobileAppNetworkActivityIndicator() {
        return prefs().getBoolean("MobileAppNetworkActivityIndicator", true);
    }

    public void setMobileAppNetworkActivityIndicator(boolean indicator) {
        prefs().edit().putBoolean("MobileAppNetworkActivityIndicator", indicator).apply();
    }

    public String getSecsystBaseUrl() {
        return prefs().getString("SecsystBaseUrl", "");
    }

    public String getSecsystSiteId() {
        return prefs().getString("SecsystSiteId", "");
    }

    public String getSecsystGateId() {
        return prefs().getString("SecsystGateId", "");
    }
}
