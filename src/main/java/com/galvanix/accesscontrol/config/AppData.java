/*
 * Keeps the app's settings and session state behind one lazily created instance. Most values are
 * strings, booleans and numbers in the private "appdata" SharedPreferences, read fresh on each
 * call and defaulting to empty string, false or 0; a few pass through to OpenItemData. The
 * server's contact-details JSON is stored whole, and each setting getter parses it again and reads
 * one key. The booking methods build form parameters, post them, and turn the reply into a PIN
 * message through pinMessage, which goes to a listener or the share chooser. The messaging helpers
 * open SMS or WhatsApp.
 */
package com.galvanix.accesscontrol.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;

import com.galvanix.accesscontrol.AccessControlApplication;
import com.galvanix.accesscontrol.BuildConfig;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.controls.booking.BookingArrayItem;
import com.galvanix.accesscontrol.controls.regulars.RegularPossibleArrayItem;
import com.galvanix.accesscontrol.controls.regulars.VisitorArrayItem;
import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.DialogHelper;
import com.galvanix.openitemsdk.helpers.ExceptionHelper;
import com.galvanix.openitemsdk.helpers.JSONHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;
import com.galvanix.openitemsdk.helpers.http.HttpResponseResult;
import com.onegravity.contactpicker.contact.Contact;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The app's configuration and session state. Values survive restarts in SharedPreferences; the
 * values the SDK shares (base URL, member number, registration, client key) live in OpenItemData.
 * The estate's feature settings are the top-level keys of the stored contact details.
 */
public class AppData {
    private static final String TAG = "AppData";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AppData instance;

    public ArrayList<BookingArrayItem> quickBookList = new ArrayList<>();
    public ArrayList<VisitorArrayItem> regularsList = new ArrayList<>();
    public ArrayList<RegularPossibleArrayItem> regularsPossibleList = new ArrayList<>();
    public String selectedPersonName;
    public Date selectedCaseDate;
    /**
     * Holds a button view id; getPINMessageFromServer maps it to a visitor type.
     */
    public int selectedQuickBooking;

    private String selectedPhoneNumber;
    private LocationManager locationManager;
    private Typeface fontAwesome;

    public interface PINMessageListener {
        void onReceivedPINMessageFromServer(String number, String message);
    }

    /**
     * synchronized makes sure only one instance is created when two threads call this at the same
     * time.
     */
    public static synchronized AppData getInstance() {
        if (instance == null) {
            instance = new AppData();
        }
        return instance;
    }

    /**
     * Relies on AccessControlApplication.onCreate having stored the application instance.
     */
    private static Context context() {
        return AccessControlApplication.getAppContext();
    }

    private SharedPreferences prefs() {
        // Looked up on every access rather than cached here; the platform returns the same
        // SharedPreferences object for the same name.
        return context().getSharedPreferences("appdata", Context.MODE_PRIVATE);
    }

    private String getString(String key) {
        // A missing key gives "" rather than null, so the callers' empty checks also cover values
        // never set.
        return prefs().getString(key, "");
    }

    private void putString(String key, String value) {
        // apply writes to disk in the background, but the next read in this process already sees
        // the new value.
        prefs().edit().putString(key, value).apply();
    }

    private boolean getBoolean(String key) {
        return prefs().getBoolean(key, false);
    }

    private void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    // Shared with the SDK.
    public String getBaseUrl() { return OpenItemData.getInstance().getBaseUrl(); }
    public void setBaseUrl(String value) { OpenItemData.getInstance().setBaseUrl(value); }
    public String getMemberNumber() { return OpenItemData.getInstance().getMemberNumber(); }
    public void setMemberNumber(String value) { OpenItemData.getInstance().setMemberNumber(value); }
    public boolean getIsRegistered() { return OpenItemData.getInstance().getIsRegistered(); }
    public void setIsRegistered(boolean value) { OpenItemData.getInstance().setIsRegistered(value); }
    public String getClientConfigKey() { return OpenItemData.getInstance().getClientConfigKey(); }
    public void setClientConfigKey(String value) { OpenItemData.getInstance().setClientConfigKey(value); }

    // Member and estate details.
    public String getClientName() { return getString("ClientName"); }
    public void setClientName(String value) { putString("ClientName", value); }
    public String getCustomerAddress() { return getString("CustomerAddress"); }
    public void setCustomerAddress(String value) { putString("CustomerAddress", value); }
    public String getCustomerID() { return getString("CustomerID"); }
    public void setCustomerID(String value) { putString("CustomerID", value); }
    public String getCustomerIDDefault() { return getString("CustomerIDDefault"); }
    public void setCustomerIDDefault(String value) { putString("CustomerIDDefault", value); }
    public String getCustomerIDOnly() { return getString("CustomerIDOnly"); }
    public void setCustomerIDOnly(String value) { putString("CustomerIDOnly", value); }
    public void setCustomerTypeID(int value) { prefs().edit().putInt("CustomerTypeID", value).apply(); }
    public String getMemberName() { return getString("MemberName"); }
    public void setMemberName(String value) { putString("MemberName", value); }
    public void setMemberLocation(String value) { putString("MemberLocation", value); }
    public String getPrincipalPanicNr() { return getString("PrincipalPanicNr"); }
    public void setPrincipalPanicNr(String value) { putString("PrincipalPanicNr", value); }
    /** The residences set here, else those in the contact details from the server. */
    public String getLinkedToCustomers() { return getString("LinkedToCustomers"); }
    public void setLinkedToCustomers(String value) { putString("LinkedToCustomers", value); }
    public void setDefaultCountryCode(String value) { putString("DefaultCountryCode", value); }
    public String getWhatsAppNumber() { return getString("WhatsAppNumber"); }
    public void setWhatsAppNumber(String value) { putString("WhatsAppNumber", value); }
    public String getRemotes() { return getString("Remotes"); }
    public void setRemotes(String value) { putString("Remotes", value); }
    public void setRegistrationHash(String value) { putString("RegistrationHash", value); }
    public void setPushToken(String value) { putString("PushToken", value); }

    public boolean hasPossibleLinkedCustomers() {
        try {
            // An empty or non-array value throws JSONException and gives false, as does an empty
            // array, so true needs at least one entry.
            return new JSONArray(getLinkedToCustomers()).length() > 0;
        } catch (JSONException e) {
            return false;
        }
    }

    // Notification tags, kept as comma-separated lists.
    public void setPossibleNotificationTags(String value) { putString("PossibleNotificationTags", value); }
    public ArrayList<String> getPossibleNotificationTagsArray() { return split(getString("PossibleNotificationTags")); }
    public String getUserNotificationTags() { return getString("UserNotificationTags"); }
    public void setUserNotificationTags(String value) { putString("UserNotificationTags", value); }
    public ArrayList<String> getUserNotificationTagsArray() { return split(getUserNotificationTags()); }
    /**
     * Joins with commas, which split reads back, so a tag that itself contains a comma comes back
     * as two tags.
     */
    public void setUserNotificationTags(ArrayList<String> value) { setUserNotificationTags(TextUtils.join(",", value)); }

    private static ArrayList<String> split(String list) {
        ArrayList<String> items = new ArrayList<>();
        // Items are trimmed and empty ones dropped. For example, "a, b,,c " gives [a, b, c], and
        // an unset value gives an empty list.
        for (String item : list.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    // Registration state.
    public boolean getIsRegistrationOTPSent() { return getBoolean("IsRegistrationOTPSent"); }
    public void setIsRegistrationOTPSent(boolean value) { putBoolean("IsRegistrationOTPSent", value); }
    public String getPhoneNumberForVerification() { return getString("PhoneNumberForVerification"); }
    public void setPhoneNumberForVerification(String value) { putString("PhoneNumberForVerification", value); }
    /**
     * Defaults to 0 when no OTP send time has been stored.
     */
    public long getVerificationOTPSentSeconds() { return prefs().getLong("VerificationOTPSentSeconds", 0); }
    public void setVerificationOTPSentSeconds(long value) { prefs().edit().putLong("VerificationOTPSentSeconds", value).apply(); }
    public void setIsGuardRestartPending(boolean value) { putBoolean("IsGuardRestartPending", value); }

    // App settings.
    public boolean getIsLoggingEnabled() { return getBoolean("IsLoggingEnabled"); }
    public void setIsLoggingEnabled(boolean value) { putBoolean("IsLoggingEnabled", value); }
    public boolean getPasscodeSwitch() { return getBoolean("PasscodeSwitch"); }
    public void setPasscodeSwitch(boolean value) { putBoolean("PasscodeSwitch", value); }
    public String getPDF417APIKey() { return getString("PDF417APIKey"); }
    public String getRegistrationEmail() { return context().getString(R.string.registration_email); }

    /** A generic app has no built-in client key: the resident types the estate's key. */
    public boolean getIsGenericApp() { return StringHelper.isNullOrEmpty(context().getString(R.string.ClientConfigKey)); }
    /**
     * An app with a built-in client key returns true; a generic app returns false.
     */
    public boolean shouldNotUseGPSToDetermineEstate() { return !getIsGenericApp(); }
    public boolean isGuard() { return "guard".equals(BuildConfig.FLAVOR_guard); }
    public boolean isSIPEnabled() { return getSetting("SIPEnabled"); }

    public LocationManager getLocationManager() { return locationManager; }
    public void setLocationManager(LocationManager value) { locationManager = value; }

    public Typeface getFontAwesome() {
        // Loaded from the assets once and then reused from the field.
        if (fontAwesome == null) {
            fontAwesome = Typeface.createFromAsset(context().getAssets(), "iconify/android-iconify-fontawesome.ttf");
        }
        return fontAwesome;
    }

    // The contact details and the estate's settings from the server.
    public void setContactDetails(JSONObject details) {
        // The whole reply is kept, so the setting getters below can read any of its top-level keys
        // later.
        putString("ContactDetails", details.toString());
        // A reply without this key turns the indicator on.
        OpenItemData.getInstance().setMobileAppNetworkActivityIndicator(details.optBoolean("MobileAppNetworkActivityIndicator", true));
        // Remotes and LinkedToCustomers are copied only when present, so a reply without them
        // keeps the previously stored values.
        if (details.has("Remotes")) {
            setRemotes(details.optString("Remotes"));
        }
        if (details.has("LinkedToCustomers")) {
            setLinkedToCustomers(details.optString("LinkedToCustomers"));
        }
    }
    public void setContactByDeviceTokenResult(JSONObject details) { setContactDetails(details); }

    private JSONObject settings() {
        try {
            // Parsed again on each call, so getters always see the latest stored details. With
            // nothing stored, "{}" gives an empty object and every default.
            return new JSONObject(prefs().getString("ContactDetails", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * A missing or non-boolean key reads as false, and getSettingString gives "" for a missing
     * key.
     */
    private boolean getSetting(String key) { return settings().optBoolean(key, false); }
    private String getSettingString(String key) { return settings().optString(key, ""); }

    public String getBannerImageURL() { return getSettingString("BannerImageURL"); }
    public String getBannerTargetURL() { return getSettingString("BannerTargetURL"); }
    public boolean shouldShowBannerImage() { return !StringHelper.isNullOrEmpty(getBannerImageURL()); }
    public boolean shouldShowCustomerID() { return getSetting("ShowCustomerID"); }
    public String getExternalClientID() { return getSettingString("ExternalClientID"); }
    public boolean getIsSOS() { return getSetting("IsSOS"); }
    public String getSOSAdvancedFeatureMessage() { return getSettingString("SOSAdvancedFeatureMessage"); }
    public String getMobileAppAndroidUserManual() { return getSettingString("MobileAppAndroidUserManual"); }
    public boolean getMobileAppCollectionsDeliveries() { return getSetting("MobileAppCollectionsDeliveries"); }
    public boolean getMobileAppContractors() { return getSetting("MobileAppContractors"); }
    public String getMobileAppGroupBookingsDisclaimer() { return getSettingString("MobileAppGroupBookingsDisclaimer"); }
    public int getMobileAppGroupBookingsMax() { return settings().optInt("MobileAppGroupBookingsMax", 0); }
    public int getMobileAppGroupBookingsMin() { return settings().optInt("MobileAppGroupBookingsMin", 0); }
    /**
     * For example, min 2 and max 10 give "2,10"; with no details stored it is "0,0".
     */
    public String getMobileAppGroupBookingsMinMax() { return getMobileAppGroupBookingsMin() + "," + getMobileAppGroupBookingsMax(); }
    public String getMobileAppInformationLink() { return getSettingString("MobileAppInformationLink"); }
    public boolean getMobileAppInviteContact() { return getSetting("MobileAppInviteContact"); }
    public boolean getMobileAppInviteFuture() { return getSetting("MobileAppInviteFuture"); }
    public boolean getMobileAppInviteNumber() { return getSetting("MobileAppInviteNumber"); }
    public boolean getMobileAppMobileAdvancedBookings() { return getSetting("MobileAppMobileAdvancedBookings"); }
    public boolean getMobileAppPasscodeMandatory() { return getSetting("MobileAppPasscodeMandatory"); }
    public boolean getMobileAppPedestrians() { return getSetting("MobileAppPedestrians"); }
    public boolean getMobileAppPreBook() { return getSetting("MobileAppPreBook"); }
    public String getMobileAppProspectiveVisitorName() { return getSettingString("MobileAppProspectiveVisitorName"); }
    public boolean getMobileAppRegularDetailSegue() { return getSetting("MobileAppRegularDetailSegue"); }
    public boolean getMobileAppRegulars() { return getSetting("MobileAppRegulars"); }
    public boolean getMobileAppRegularsTabHidden() { return getSetting("MobileAppRegularsTabHidden"); }
    public boolean getMobileAppRemoteReadOnly() { return getSetting("MobileAppRemoteReadOnly"); }
    public boolean getMobileAppRequireOTPonLogout() { return getSetting("MobileAppRequireOTPonLogout"); }
    public boolean getMobileAppSOSCallPermission() { return getSetting("MobileAppSOSCallPermission"); }
    public boolean getMobileAppSOSLongPress() { return getSetting("MobileAppSOSLongPress"); }
    public String getMobileAppSOSMedicalNumber() { return getSettingString("MobileAppSOSMedicalNumber"); }
    public String getMobileAppSOSRoadsideNumber() { return getSettingString("MobileAppSOSRoadsideNumber"); }

    // The visitor being booked.
    public String getSelectedPhoneNumber() { return selectedPhoneNumber; }
    public void setSelectedPhoneNumber(String value) { selectedPhoneNumber = value; }

    /** The contact's mobile number, else the first number it has. */
    public static String getNumberForContactPickerContact(Contact contact) {
        String number = contact.getPhone(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        return StringHelper.isNullOrEmpty(number) ? contact.getPhone(-1) : number;
    }

    private static Map<String, String> bookingParameters(String caseDate) {
        Map<String, String> params = new HashMap<>();
        params.put("MemberNumber", getInstance().getMemberNumber());
        // The device token sent is the platform's ANDROID_ID for this app and user.
        params.put("DeviceToken", Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID));
        params.put("CaseDate", caseDate);
        return params;
    }

    private static String formatCaseDate(Date caseDate) {
        // Locale.US keeps the digits Latin whatever the phone's language; a null date sends an
        // empty CaseDate.
        return caseDate == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(caseDate);
    }

    /** Creates the visitor's pre-book case on the server and hands back the PIN message to send. */
    public void getPINMessageFromServer(Activity activity, String number, String name, Date caseDate, PINMessageListener listener) {
        Map<String, String> params = bookingParameters(formatCaseDate(caseDate));
        params.put("VisitorName", name);
        params.put("VisitorNumber", number);
        // The pedestrians and contractors buttons give their own types; any other value, including
        // the default 0, gives "visitor".
        params.put("VisitorType", selectedQuickBooking == R.id.btnBookingsPedestrians ? "pedestrian"
                : selectedQuickBooking == R.id.btnBookingsContractors ? "contractor" : "visitor");

        // The progress dialog is hidden first in the callback, before success or failure is
        // handled.
        DialogHelper.showProgressDialog(activity, activity.getString(R.string.loading));
        HttpClientHelper.volleyPOSTFormData(APIHelper.getBaseUrlWithPathString("Cases/CreatePreBookJSON"), params, result -> {
            DialogHelper.hideProgressDialog();
            String message = pinMessage(activity, result);
            if (message != null) {
                // The listener runs only with a valid message, and it gets the number passed in,
                // not one from the reply.
                listener.onReceivedPINMessageFromServer(number, message);
            }
        });
    }

    /** Creates one pre-book case per visitor, then offers the group's PIN message for sharing. */
    public void createGroupJSONFromServer(Activity activity, JSONArray visitors, Runnable onDone) {
        Map<String, String> params = bookingParameters(formatCaseDate(selectedCaseDate));
        // The whole visitor array goes to the server as JSON text in a single form field.
        params.put("Visitors", visitors.toString());

        DialogHelper.showProgressDialog(activity, activity.getString(R.string.loading));
        HttpClientHelper.volleyPOSTFormData(APIHelper.getBaseUrlWithPathString("Cases/CreateGroupPreBookJSON"), params, result -> {
            DialogHelper.hideProgressDialog();
            String message = pinMessage(activity, result);
            if (message != null) {
                Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message);
                activity.startActivity(Intent.createChooser(share, activity.getString(R.string.app_name)));
            }
            // onDone runs whether or not the group booking succeeded.
            if (onDone != null) {
                onDone.run();
            }
        });
    }

    /** The reply's message on ReturnCode 200; otherwise the problem is shown and null returned. */
    private static String pinMessage(Activity activity, HttpResponseResult result) {
        if (result.JSONObjectResult == null) {
            // Without JSON, the transport error is reported; if there is none, the raw reply text
            // is wrapped in an Exception.
            ExceptionHelper.handleException(activity, result.Error != null ? result.Error : new Exception(result.StringResult));
            return null;
        }
        String message = JSONHelper.getString(result.JSONObjectResult, "Message");
        // Here a missing ReturnCode reads as 0 and counts as failure, unlike the contact-details
        // fetch in MainActivity. The server's Message is shown as the error.
        if (result.JSONObjectResult.optInt("ReturnCode") != 200) {
            DialogHelper.showAlertDialog(activity, activity.getString(R.string.error), message);
            return null;
        }
        return message;
    }

    public void sendTextMessage(String message, String phoneNumber, Activity activity) {
        // The smsto: URI picks the recipient, and the sms_body extra fills in the text for the
        // messaging app.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
        intent.putExtra("sms_body", message);
        activity.startActivity(intent);
    }

    public void sendWhatsApp(String message, String phoneNumber, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone="
                + phoneNumber.replaceAll("[^0-9]", "") + "&text=" + Uri.encode(message)));
        // Limits the intent to the WhatsApp app instead of offering a chooser.
        intent.setPackage("com.whatsapp");
        activity.startActivity(intent);
    }
}
