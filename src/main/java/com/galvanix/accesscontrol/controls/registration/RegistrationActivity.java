/*
 * Registers a phone number: the dial code and typed digits form a number, server lookups find the
 * client contracts that list it, and one client config key is settled from resources, a single
 * match, or ChooseEstateActivity via request 703. That client's contract is fetched and the device
 * is enrolled for an OTP before VerificationActivity opens via request 702. Fields like
 * clientConfigKey, phoneNumberRegistration, the contract lists and the one progress dialog carry
 * state between asynchronous callbacks, while AppData persists results and lets onResume return to
 * a pending verification. A support path composes email, optionally naming an estate found from
 * the device location.
 */
package com.galvanix.accesscontrol.controls.registration;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.hbb20.CountryCodePicker;
import com.galvanix.accesscontrol.AccessControlApplication;
import com.galvanix.accesscontrol.MainActivity;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.DialogHelper;
import com.galvanix.openitemsdk.helpers.ExceptionHelper;
import com.galvanix.openitemsdk.helpers.JSONHelper;
import com.galvanix.openitemsdk.helpers.PermissionHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;
import com.galvanix.openitemsdk.helpers.http.HttpRequestAsyncTask;
import com.galvanix.openitemsdk.helpers.http.HttpResponseResult;
import com.galvanix.openitemsdk.helpers.location.LocationResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

/**
 * Implements the location delegate so that gotLocation receives the fixes requested in
 * startLocationService.
 */
public class RegistrationActivity extends AppCompatActivity implements LocationResult.LocationResultDelegate {

    /**
     * Intent extra keys: the registration number goes out to VerificationActivity, the estate list
     * goes out to ChooseEstateActivity, and the chosen estate name comes back in that activity's
     * result data.
     */
    public static final String EXTRA_PHONE_NUMBER_REGISTRATION = "PHONE_NUMBER_REGISTRATION";
    public static final String EXTRA_LIST_OF_ESTATES = "LIST_OF_ESTATES";
    public static final String EXTRA_SELECTED_ESTATE = "SELECTED_ESTATE";

    private static final String TAG = "RegistrationActivity";

    /**
     * Number sent to enrollment and verification. When the full number starts with 27 it is the
     * local form with a leading 0 (typed "821234567" becomes "0821234567"); otherwise it is the
     * dial code plus digits with leading zeros trimmed.
     */
    String phoneNumberRegistration;
    /**
     * Key of the client to register with. Empty means no client is fixed yet, and the number
     * lookups decide it; doNext reloads it from resources on every attempt.
     */
    private String clientConfigKey;
    private CountryCodePicker ccp;
    private TextView tvAppName;
    private EditText etPhoneNumber;
    /**
     * Dial code plus typed digits with leading zeros removed, rebuilt on every text change; it
     * stays null if the text never changed.
     */
    private String fullPhoneNumber;
    private Button btnNext;
    private Button btnEmailSupport;
    private TextView tvVersion;
    private TextView tvLocation;
    private Context _context;
    /**
     * Points at this instance from field initialisation, so anonymous callbacks can pass the
     * activity to helpers and dialog builders.
     */
    private Activity _activity = this;
    /**
     * Single progress dialog shared by every request; each request replaces it, and each callback
     * dismisses whichever instance the field holds when the response arrives.
     */
    private ProgressDialog dialog;
    /**
     * Estate names kept index-aligned with mContracts after sorting, so position i names
     * mContracts.get(i); the 703 result relies on this to map a chosen name back to its config
     * key.
     */
    private ArrayList<String> mEstates = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> mContracts = new ArrayList<>();
    /**
     * Contracts and lowercased keys from the flavour server lookup;
     * getClientContractsForContactNumber seeds its lists with them before adding the main server's
     * results.
     */
    private ArrayList<HashMap<String, Object>> mAlternateContracts = new ArrayList<>();
    private ArrayList<String> alternateClientKeys = new ArrayList<>();

    /**
     * Rejects a whole insertion if any character in it is not a digit: returning "" drops the
     * change, and returning null keeps the source unchanged. Pasting "08 12" inserts nothing
     * because of the space.
     */
    private InputFilter numberFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (source != null && !Character.isDigit(source.charAt(i))){
                    return "";
                }
            }
            return null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_activity);
        // Kept as a Context for the support dialog builder inside the button lambda.
        _context = this;

        AccessControlApplication mApplication = (AccessControlApplication) _activity.getApplication();

        tvAppName = findViewById(R.id.tv_title);
        etPhoneNumber = findViewById(R.id.et_phone_number);
        btnNext = findViewById(R.id.btn_action_bar_next);
        btnEmailSupport = findViewById(R.id.button_support);
        tvVersion = findViewById(R.id.tv_version);
        tvLocation = findViewById(R.id.tv_location);
        ccp = findViewById(R.id.ccp);

        tvAppName.setText(getResources().getString(R.string.app_name));

        // Next stays disabled until afterTextChanged sees a number that passes validation.
        btnNext.setEnabled(false);

        // getPackageInfo can throw for an unknown package; a failure only logs and leaves the
        // version text as laid out.
        try {
            tvVersion.setText(getResources().getString(R.string.version) + ": " + this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        }
        catch (Exception ex){
            Log.e(TAG, "Could not set version number.", ex);
        }

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doNext();
            }
        });

        // Support asks for confirmation first; only the positive button goes on to the
        // location-aware email flow.
        btnEmailSupport.setOnClickListener(view -> {
            Crashlytics.log(Log.DEBUG, TAG, "Email Support clicked.");

            AlertDialog alertDialog = new AlertDialog.Builder(_context)
                    .setTitle(getResources().getString(R.string.support))
                    .setMessage(getResources().getString(R.string.have_trouble))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .create();
            // The dialog is dismissed only while still showing, before the email flow may open a
            // progress dialog of its own.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.email_support_heading), (dialog, which) -> {
                if(alertDialog.isShowing()){
                    alertDialog.dismiss();
                }
                sendMailWithComplexName();
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), (dialog, which) -> {
                alertDialog.dismiss();
            });
            alertDialog.show();
        });

        // Caps the field at 10 characters. Filters run in array order, so non-digit insertions are
        // dropped before the length is checked.
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(10);

        etPhoneNumber.setFilters(new InputFilter[]{numberFilter, lengthFilter});

        etPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String phoneNumber = editable.toString();

                fullPhoneNumber = ccp.getSelectedCountryCode() + StringHelper.trimStartChar(phoneNumber, '0');

                boolean isValidNumber = StringHelper.validateMobileNumber(fullPhoneNumber);

                // Extra rule only for dial code 27: the full number must be exactly 11 characters.
                // Typed "82123456" gives "2782123456", 10 characters, so Next stays disabled even
                // if the general validation accepts it.
                if (isValidNumber && "27".equals(ccp.getSelectedCountryCode()) && fullPhoneNumber.length() != 11)
                    isValidNumber = false;

                btnNext.setEnabled(isValidNumber);
            }
        });

        // Enter calls doNext directly, without checking whether Next is enabled; returning true
        // consumes the key so the field does not handle it too.
        etPhoneNumber.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    doNext();
                    return true;
                }
                return false;
            }
        });

        if (ccp != null) {
            // The resource value is applied as both the picker's default and its current country,
            // so the first number built uses that dial code.
            String defaultCountry = getResources().getString(R.string.DefaultDialCode);
            ccp.setDefaultCountryUsingNameCode(defaultCountry);
            ccp.setCountryForNameCode(defaultCountry);
            // A new dial code makes a new full number from the digits already typed.
            ccp.setOnCountryChangeListener(() -> etPhoneNumber.setText(etPhoneNumber.getText()));
        }
    }

    /**
     * May return null when the application holds no MainActivity; every caller here checks for
     * that.
     */
    private MainActivity getMainActivity() { return ((AccessControlApplication) getApplication()).getMainActivity(); }

    public void doNext() {
        Crashlytics.log(Log.DEBUG, TAG, "Next clicked.");

        // Reloaded from resources on each attempt, so a key picked or cleared during an earlier
        // attempt does not carry over.
        clientConfigKey = AccessControlApplication.getAppContext().getString(R.string.ClientConfigKey);

        // Null when the text never changed, for example when Enter is pressed on an empty field;
        // the empty string keeps the startsWith check below from failing.
        if(fullPhoneNumber == null){
            fullPhoneNumber = "";
        }

        // A full number starting with 27 is sent in local form: the typed digits are used as they
        // are if they already begin with 0, otherwise a 0 is prepended.
        if (fullPhoneNumber.startsWith("27")) {
            if (etPhoneNumber.getText().toString().startsWith("0"))
                phoneNumberRegistration = etPhoneNumber.getText().toString();
            else
                phoneNumberRegistration = "0" + etPhoneNumber.getText().toString();
        } else
            phoneNumberRegistration = fullPhoneNumber;

        // These five keys are treated as not naming a fixed client, so the key is cleared and the
        // contract lookups by number choose the client instead.
        if (
            clientConfigKey.equalsIgnoreCase("BSS62") ||
            clientConfigKey.equalsIgnoreCase("BSS911") ||
            clientConfigKey.equalsIgnoreCase("i-gate198") ||
            clientConfigKey.equalsIgnoreCase("RESIDENTRY")||
            clientConfigKey.equalsIgnoreCase("PhoenixVMS237")
        ) {
            clientConfigKey = "";
        }

        // With no key, both number lookups run in order; with a key, its contract is fetched
        // straight away and no number lookup happens.
        if (StringHelper.isNullOrEmpty(clientConfigKey)) {
            getAlternateClientContactNumbers();
        } else
            getClientContract();
    }

    /**
     * The flavour lookup runs first and the main lookup starts only from its completion callback,
     * so the alternate lists are already filled when the main results are merged with them.
     */
    public void getAlternateClientContactNumbers() {
        getAlternateClientsForContactNumber(phoneNumberRegistration, new ClientContractListener() {
            @Override
            public void onComplete() {
                getClientContractsForContactNumber(phoneNumberRegistration);
            }
        });
    }

    @Override
    public void onStart(){
        // Location starts only when the SDK has a context and the permission helper reports the
        // fine-location permission as granted.
        super.onStart();
        Context context = OpenItemSDK.getContext();

        if (context != null) {
            if (PermissionHelper.isPermissionGrantedAndRequest(context, this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                startLocationService();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Crashlytics.log(Log.INFO, TAG, "Setting screen name: " + TAG);

        /* Resume a pending verification if an OTP was already sent */

        boolean isOTPSent = AppData.getInstance().getIsRegistrationOTPSent();

        // An OTP flagged as sent in AppData reopens verification with the stored number;
        // onActivityResult clears the flag when verification returns, and it runs before onResume,
        // so verification is not reopened straight away.
        if(isOTPSent){
            Crashlytics.log(Log.DEBUG, TAG, "OTP was sent previously. Advancing to verification.");
            phoneNumberRegistration = AppData.getInstance().getPhoneNumberForVerification();
            showVerification();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Result of VerificationActivity. On success this activity passes RESULT_OK up to its
        // caller, after flagging a guard restart, and finishes.
        if (702 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {

                AppData.getInstance().setIsGuardRestartPending(true);

                Intent i = new Intent();
                setResult(Activity.RESULT_OK, i);
                finish();
            }

            // Runs on every verification result, success or not: clearing the flag and the stored
            // number stops onResume from reopening verification, and the sent time is reset to
            // now.
            AppData.getInstance().setIsRegistrationOTPSent(false);
            AppData.getInstance().setVerificationOTPSentSeconds((System.currentTimeMillis() / 1000L));
            AppData.getInstance().setPhoneNumberForVerification("");
        }
        // Result of ChooseEstateActivity; the chosen name is mapped back to a contract through the
        // index-aligned estate list.
        if (703 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                String extraSelectedEstate = data.getStringExtra(EXTRA_SELECTED_ESTATE);

                // A missing extra becomes an empty string, which normally finds no match below.
                if(extraSelectedEstate == null){
                    Log.e(TAG, "Could not retrieve selected estate from Choose Estate.");
                    extraSelectedEstate = "";
                }

                //look up the client key of the selected estate
                try {
                    Integer index = mEstates.indexOf(extraSelectedEstate);

                    // A name that is not in the list leaves the user on this screen with no
                    // message.
                    if (index == -1) {
                        return;
                    }

                    // The key is lowercased to match the keys stored from the lookups; a null key
                    // throws here and the catch only logs.
                    clientConfigKey = (String) mContracts.get(index).get("ClientConfigKey");
                    clientConfigKey = clientConfigKey.toLowerCase();

                    if (!StringHelper.isNullOrEmpty(clientConfigKey)) {
                        getClientContract();
                    }
                }
                catch (Exception ex){
                    Log.e(TAG, "Could not get client key from selected estate.", ex);
                }
            }
        }
    }

    private void sendSupportEmail(){
        // Without an estate name, the overload below falls back to the client name stored in
        // AppData, or to an empty string.
        sendSupportEmail("");
    }

    private void sendSupportEmail(String estateName){
        String clientName = AppData.getInstance().getClientName();

        if (clientName == null){
            clientName = "";
        }

        if (StringHelper.isNullOrEmpty(estateName)){
            estateName = clientName;
        }

        String contactNumber = etPhoneNumber.getText().toString();

        // Template arguments are the typed digits (without dial code) and the estate name, with
        // two empty fields.
        String message = String.format(getResources().getString(R.string.email_support_template), contactNumber, estateName, "", "");

        // The resource text is concatenated into the format string, so only the first %s receives
        // the app name.
        String subject = String.format("%s - " + getResources().getString(R.string.registration_request), getResources().getString(R.string.app_name));

        sendSupportEmail(subject, message);
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to email apps; subject and body go as
     * extras.
     */
    final void sendSupportEmail(String subject, String message){
        String[] recipients = {"support@helpdesk.example"};

        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","support@helpdesk.example", null));

        mailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        mailIntent.putExtra(Intent.EXTRA_TEXT, message);

        startActivity(Intent.createChooser(mailIntent, "Send e-mail..."));
    }

    public void showVerification() {

        Intent intent = new Intent(_activity, VerificationActivity.class);
        intent.putExtra(EXTRA_PHONE_NUMBER_REGISTRATION, phoneNumberRegistration);
        // Request 702 is handled in onActivityResult, which also resets the pending-OTP state.
        startActivityForResult(intent, 702);
    }

    /**
     * Queries the main server for contracts that list the given number, merges them with the
     * alternate contracts, and then fetches one client contract, opens the estate chooser, offers
     * a different app, or shows a support alert.
     */
    public void getClientContractsForContactNumber(final String contractNumber) {
        dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.check_access_message));
        dialog.show();

        String url = "";
        // URL-encoding keeps characters such as a leading + intact in the query; the catch appends
        // the raw number instead.
        try {
            url = getString(R.string.licBaseUrl) + "Home/GetClientContractsForContactNumber/?contactNumber=" + URLEncoder.encode(contractNumber, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            url = getString(R.string.licBaseUrl) + "Home/GetClientContractsForContactNumber/?contactNumber=" + contractNumber;
        }

        HttpClientHelper.GET(url, new HttpRequestAsyncTask.HttpResponseDelegate() {
            @Override
            public void onPostExecute(HttpResponseResult result) {
                String message = "";
                try {
                    // The dialog field is read when the response arrives, so it dismisses the most
                    // recent progress dialog.
                    if (dialog.isShowing())
                        dialog.dismiss();

                    if (result.Error == null) {
                        if (result.JSONArrayResult != null) {
                            ArrayList<String> clientConfigKeys = new ArrayList<>();
                            // Both lists are rebuilt from scratch on each response and seeded with
                            // the alternate results, so contracts from both servers count
                            // together.
                            mContracts.clear();
                            mEstates.clear();
                            mContracts.addAll(mAlternateContracts);
                            clientConfigKeys.addAll(alternateClientKeys);

                            for (int i = 0; i < result.JSONArrayResult.length(); i++) {
                                // Each entry is parsed on its own: a malformed entry is passed to
                                // the exception handler and the remaining entries are still read.
                                try {
                                    JSONObject jsonClientContract = (JSONObject) result.JSONArrayResult.get(i);

                                    HashMap<String, Object> clientContract = new HashMap<>();
                                    clientContract.put("ClientName", JSONHelper.getString(jsonClientContract, "ClientName"));
                                    clientContract.put("ClientConfigKey", JSONHelper.getString(jsonClientContract, "ClientConfigKey").toLowerCase());
                                    clientContract.put("MobileAppAndroidStoreLink", JSONHelper.getString(jsonClientContract, "MobileAppAndroidStoreLink"));
                                    mContracts.add(clientContract);
                                    String clientKey = JSONHelper.getString(jsonClientContract, "ClientConfigKey");
                                    clientKey = clientKey.toLowerCase();
                                    clientConfigKeys.add(clientKey);
                                } catch (Exception ex) {
                                    ExceptionHelper.handleException(_activity, ex);
                                }
                            }

                            //remove duplicate
                            Set<HashMap<String, Object>> hs = new HashSet<>();
                            // HashMap equality compares contents, so contracts with the same name,
                            // key and store link collapse to one; the set loses order, which the
                            // sort below restores by name.
                            hs.addAll(mContracts);
                            mContracts.clear();
                            mContracts.addAll(hs);
                            Set<String> hsConfigKey = new HashSet<>();
                            // Keys are deduplicated as well, so a key returned by both servers
                            // counts once. Alternates [a] and main results [a, b] give two keys,
                            // which leads to the chooser.
                            hsConfigKey.addAll(clientConfigKeys);
                            clientConfigKeys.clear();
                            clientConfigKeys.addAll(hsConfigKey);

                            //sort the list
                            Collections.sort(mContracts, new ContractComparator());

                            // mEstates is filled after sorting so its indexes match mContracts.
                            for (HashMap<String, Object> mContract : mContracts) {
                                String clientName = (String) mContract.get("ClientName");
                                mEstates.add(clientName);
                            }

                            // The same five keys are cleared again before the branch decision, so
                            // they always take the number-driven paths below.
                            if (clientConfigKey.equalsIgnoreCase("BSS62") ||
                                    clientConfigKey.equalsIgnoreCase("BSS911") ||
                                    clientConfigKey.equalsIgnoreCase("i-gate198") ||
                                    clientConfigKey.equalsIgnoreCase("RESIDENTRY") ||
                                    clientConfigKey.equalsIgnoreCase("PhoenixVMS237")
                            ) {
                                clientConfigKey = "";
                            }

                            // A fixed key that appears among the returned keys is used directly.
                            if (!StringHelper.isNullOrEmpty(clientConfigKey) && clientConfigKeys.contains(clientConfigKey.toLowerCase())) {
                                getClientContract();
                            } else if (StringHelper.isNullOrEmpty(clientConfigKey) && clientConfigKeys.size() == 1) {

                                clientConfigKey = clientConfigKeys.get(0);
                                getClientContract();
                            } else if (StringHelper.isNullOrEmpty(clientConfigKey) && clientConfigKeys.size() > 1) {
                                Intent intent = new Intent(_activity, ChooseEstateActivity.class);
                                intent.putStringArrayListExtra(EXTRA_LIST_OF_ESTATES, mEstates);
                                startActivityForResult(intent, 703);
                            } else if (clientConfigKeys.size() >= 1 && !clientConfigKeys.contains(AccessControlApplication.getAppContext().getString(R.string.ClientConfigKey).toLowerCase()) && !"BSS62".equalsIgnoreCase(AccessControlApplication.getAppContext().getString(R.string.ClientConfigKey)) && !"BSS911".equalsIgnoreCase(AccessControlApplication.getAppContext().getString(R.string.ClientConfigKey))) {
                                if (!StringHelper.isNullOrEmpty(AccessControlApplication.getAppContext().getString(R.string.ClientConfigKey))) {

                                    //show message to download different app
                                    final HashMap<String, Object> switchToContract = mContracts.get(0);

                                    String clientName = (String) switchToContract.get("ClientName");

                                    message = String.format(getResources().getString(R.string.number_not_found_message), contractNumber, clientName);

                                    Crashlytics.log(Log.DEBUG, TAG, "Enrolment > GetClientsContractForContactNumber: " + message);
                                    Crashlytics.logException(new Exception("Enrolment > GetClientsContractForContactNumber: " + message));

                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(_activity);
                                    builder.setTitle(getResources().getString(R.string.switch_apps_message));
                                    builder.setMessage(message);

                                    builder.setPositiveButton(getResources().getString(R.string.download), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            String packageName = (String) switchToContract.get("MobileAppAndroidStoreLink");

                                            try {
                                                // The text from "id=" to the end becomes the store
                                                // query, so a link ending in "id=pkg" opens the
                                                // store page for "pkg". A link without "id=" makes
                                                // indexOf return -1, substring throws, and the catch
                                                // opens the raw link.
                                                String packageId = packageName.substring(packageName.indexOf("id="), packageName.length());
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + packageId)));
                                            }
                                            catch(ActivityNotFoundException | StringIndexOutOfBoundsException ex){
                                                Crashlytics.log(Log.ERROR, TAG, "Enrolment > Could not redirect to Google Play: " + ex.getMessage());
                                                Crashlytics.logException(ex);

                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(packageName)));
                                            }
                                        }
                                    });
                                    builder.setNegativeButton(getResources().getString(R.string.btnCancelText), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                dialog.dismiss();
                                            } catch (Exception ex) {
                                            }
                                        }
                                    });
                                    builder.show();
                                }
                            } else {
                                //number not listed to any contract
                                if (mContracts.size() <= 0) {
                                    message = String.format(getResources().getString(R.string.number_not_in_any_estate), contractNumber);

                                    showSupportAlert(message, contractNumber);
                                }
                            }
                        } else {
                            //no client contracts returned
                            message = String.format(getResources().getString(R.string.acces_details_error_message), contractNumber);

                            showSupportAlert(message, contractNumber);
                        }
                    } else if (result.Error instanceof UnknownHostException || result.Error instanceof HttpHostConnectException) {
                        DialogHelper.showAlertDialog(_activity,
                                getResources().getString(R.string.error),
                                getResources().getString(R.string.check_internet_connection));
                    } else {
                        ExceptionHelper.handleException(_activity, result.Error);
                    }
                } catch (Exception ex) {
                    ExceptionHelper.handleException(_activity, ex);
                }
            }
        });
    }

    /**
     * Queries the flavour server for contracts listing the number, filling the alternate lists,
     * then always calls the listener so the main lookup follows.
     */
    public void getAlternateClientsForContactNumber(final String contractNumber, final ClientContractListener listener) {

        String licBaseFlavourUrl = getString(R.string.licBaseFlavourUrl);

        // Skips the request and completes at once unless the SDK's key is one of the two named
        // here, or a flavour URL is set and differs from the main contract URL.
        if(!"i-gate198".equalsIgnoreCase(OpenItemData.getInstance().getClientConfigKey())
                && !"RESIDENTRY".equalsIgnoreCase(OpenItemData.getInstance().getClientConfigKey())
                && (StringHelper.isNullOrEmpty(licBaseFlavourUrl) || getString(R.string.licUrl).equalsIgnoreCase(licBaseFlavourUrl))){
            listener.onComplete();
            return;
        }

        dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.check_access_message));
        dialog.show();

        String url = "";
        try {
            url = getString(R.string.licBaseFlavourUrl) + "Home/GetClientContractsForContactNumber/?contactNumber=" + URLEncoder.encode(contractNumber, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            url = getString(R.string.licBaseFlavourUrl) + "Home/GetClientContractsForContactNumber/?contactNumber=" + contractNumber;
        }

        HttpClientHelper.GET(url, new HttpRequestAsyncTask.HttpResponseDelegate() {
            @Override
            public void onPostExecute(HttpResponseResult result) {
                try {
                    if (dialog.isShowing())
                        dialog.dismiss();

                    if (result.Error == null) {
                        if (result.JSONArrayResult != null) {
                            // The key list is replaced and the contracts cleared only on a
                            // successful array response; after an error the previous alternates
                            // are kept.
                            alternateClientKeys = new ArrayList<>();
                            mAlternateContracts.clear();

                            for (int i = 0; i < result.JSONArrayResult.length(); i++) {
                                try {
                                    JSONObject jsonClientContract = (JSONObject) result.JSONArrayResult.get(i);

                                    HashMap<String, Object> clientContract = new HashMap<>();
                                    clientContract.put("ClientName", JSONHelper.getString(jsonClientContract, "ClientName"));
                                    clientContract.put("ClientConfigKey", JSONHelper.getString(jsonClientContract, "ClientConfigKey").toLowerCase());
                                    clientContract.put("MobileAppAndroidStoreLink", JSONHelper.getString(jsonClientContract, "MobileAppAndroidStoreLink"));
                                    mAlternateContracts.add(clientContract);
                                    String clientKey = JSONHelper.getString(jsonClientContract, "ClientConfigKey");
                                    clientKey = clientKey.toLowerCase();
                                    alternateClientKeys.add(clientKey);
                                } catch (Exception ex) {
                                    ExceptionHelper.handleException(_activity, ex);
                                }
                            }
                        }
                    } else if (result.Error instanceof UnknownHostException || result.Error instanceof HttpHostConnectException) {
                        DialogHelper.showAlertDialog(_activity,
                                getResources().getString(R.string.error),
                                getResources().getString(R.string.check_internet_connection));
                    } else {
                        ExceptionHelper.handleException(_activity, result.Error);
                    }
                } catch (Exception ex) {
                    ExceptionHelper.handleException(_activity, ex);
                }

                // Called after success, errors and caught exceptions alike, so the main lookup
                // runs whatever happened here.
                listener.onComplete();
            }
        });
    }

    public void showSupportAlert(String message, final String contractNumber) {

        // Recorded as a non-fatal exception so the message is kept with the crash reports.
        Crashlytics.log(Log.DEBUG, TAG, "Enrolment > GetClientsContractForContactNumber: " + message);
        Crashlytics.logException(new Exception("Enrolment > GetClientsContractForContactNumber: " + message));

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(_activity);
        builder.setTitle(getResources().getString(R.string.error));
        builder.setMessage(message);

        builder.setPositiveButton(getResources().getString(R.string.email_support_heading), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                String subject = String.format("%s - " + getResources().getString(R.string.registration_request) + "- %s", getResources().getString(R.string.app_name), getResources().getString(R.string.number_not_exist));
                String installerCompany = "";
                String installerName = "";
                String estateEmail = "";
                // The email carries the number with three blank fields for installer company,
                // installer name and estate email.
                String message = String.format(getResources().getString(R.string.email_support_template), contractNumber, installerCompany, installerName, estateEmail);

                sendSupportEmail(subject,message);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                }
            }
        });
        builder.show();
    }

    /**
     * Builds a support email: with GPS disabled by AppData it names the resource estate; with a
     * known location it asks the server which clients are at or near it; with no location it sends
     * the plain email.
     */
    private void sendMailWithComplexName(){
        if(AppData.getInstance().shouldNotUseGPSToDetermineEstate()){
            sendSupportEmail(getResources().getString(R.string.estate_name));
            return;
        }

        Location currentLocation = OpenItemSDK.getInstance().getLocation();

        if (currentLocation != null){
            dialog = new ProgressDialog(this);
            dialog.setMessage(getResources().getString(R.string.loading));
            dialog.show();

            // MessageFormat fills {0} with the base URL and {1} and {2} with the coordinates.
            String filterStr = "{0}API/GetClientsBasedOnLocation?Latitude={1}&Longitude={2}";
            // The coordinates go as Java writes doubles: every decimal, with a point in any locale.
            String uri = MessageFormat.format(filterStr, getString(R.string.licBaseFlavourUrl), String.valueOf(currentLocation.getLatitude()), String.valueOf(currentLocation.getLongitude()));

            HttpClientHelper.GET(uri, httpResponseResult -> {
                try {
                    if (dialog.isShowing())
                        dialog.dismiss();

                    if (httpResponseResult.Error == null) {
                        // A null or empty array falls back to a plain support email.
                        if(httpResponseResult.JSONArrayResult == null || httpResponseResult.JSONArrayResult.length() == 0){
                            sendSupportEmail();
                        }
                        else {
                            filterEstates(httpResponseResult);
                        }
                    } else if (httpResponseResult.Error instanceof UnknownHostException || httpResponseResult.Error instanceof HttpHostConnectException) {
                        sendSupportEmail();
                    } else {
                        sendSupportEmail();
                    }

                } catch (Exception ex) {
                    ExceptionHelper.handleException(_activity, ex);
                }
            });
        }
        else{
            sendSupportEmail();
        }
    }

    /**
     * Splits the located clients into those the device is at and those nearby; one entry can land
     * in both lists.
     */
    private void filterEstates(HttpResponseResult httpResponseResult) {
        ArrayAdapter<String> arrayAdapterNearBy = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        ArrayAdapter<String> arrayAdapterAt = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        
        for (int i = 0; i < httpResponseResult.JSONArrayResult.length(); i++) {
            try {
                // An entry without a ClientContract object or ClientName throws, goes to the
                // exception handler, and is left out of both lists.
                JSONObject clientLocation = (JSONObject)httpResponseResult.JSONArrayResult.get(i);
                JSONObject clientContract = (JSONObject)clientLocation.get("ClientContract");

                if(JSONHelper.getBoolean(clientLocation, "IsNearbyClient")){
                    arrayAdapterNearBy.add(clientContract.getString("ClientName"));
                }
                if(JSONHelper.getBoolean(clientLocation, "IsAtClient")){
                    arrayAdapterAt.add(clientContract.getString("ClientName"));
                }
            }
            catch (Exception ex) {
                ExceptionHelper.handleException(_activity, ex);
            }
        }
        
        // Clients the device is at take precedence over nearby ones: one at-client and two nearby
        // entries show only the single at-client name.
        if(arrayAdapterAt.getCount() > 0){
            selectComplex(arrayAdapterAt);
        }
        else if(arrayAdapterNearBy.getCount() > 0){
            selectComplex(arrayAdapterNearBy);
        }
        else{
            sendSupportEmail();
        }
    }

    /**
     * Each row sends the email naming that estate; the negative button dismisses and sends the
     * plain email instead.
     */
    private void selectComplex(final ArrayAdapter<String> arrayAdapter) {
        android.app.AlertDialog.Builder estateSelectionDialog = new android.app.AlertDialog.Builder(RegistrationActivity.this);
        estateSelectionDialog.setTitle(getResources().getString(R.string.select_estate));

        estateSelectionDialog.setNegativeButton(getResources().getString(R.string.none_of_the_above_message), (dialog, which) -> {
            dialog.dismiss();
            sendSupportEmail();
        });

        estateSelectionDialog.setAdapter(arrayAdapter, (dialog, position) -> {
            sendSupportEmail(arrayAdapter.getItem(position));
        });
        estateSelectionDialog.show();
    }

    /**
     * Fetches the contract for clientConfigKey, appended to the contract URL as is, stores its
     * details in AppData and then moves on to the WhatsApp contact step or to enrollment.
     */
    public void getClientContract() {
        dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.loading));
        dialog.show();
        HttpClientHelper.GET(getString(R.string.licUrl) + clientConfigKey, new HttpRequestAsyncTask.HttpResponseDelegate() {
            @Override
            public void onPostExecute(HttpResponseResult result) {
                String whatsAppNumber = "";
                String clientName = "";
                String message = "";

                try {
                    if (dialog.isShowing())
                        dialog.dismiss();

                    if (result.Error == null) {
                        JSONObject jsonObject = result.JSONObjectResult;

                        // A response without a JSON object is reported as a connectivity problem.
                        if (jsonObject == null) {
                            DialogHelper.showAlertDialog(_activity,
                                    getResources().getString(R.string.error),
                                    getResources().getString(R.string.check_internet_connection));
                        } else {
                            clientName = JSONHelper.getString(jsonObject, "ClientName");

                            // A non-null ClientName marks a found contract; otherwise the server's
                            // Message, or an empty text, is shown as the error.
                            if (clientName != null) {
                                String baseUrl = JSONHelper.getString(jsonObject, "ReportUrl");
                                AppData.getInstance().setBaseUrl(baseUrl);
                                AppData.getInstance().setClientName(clientName);
                                AppData.getInstance().setClientConfigKey(clientConfigKey);
                                // The number is stored only if it is non-empty and not the text
                                // "null", which is how a JSON null can come back from a string
                                // lookup.
                                if (!StringHelper.isNullOrEmpty(JSONHelper.getString(jsonObject, "WhatsAppNumber")) && !JSONHelper.getString(jsonObject, "WhatsAppNumber").equals("null") ) {
                                    whatsAppNumber = JSONHelper.getString(jsonObject, "WhatsAppNumber");
                                    AppData.getInstance().setWhatsAppNumber(whatsAppNumber);
                                }
                            } else {
                                message = JSONHelper.getString(jsonObject, "Message");
                                if (StringHelper.isNullOrEmpty(message)) {
                                    message = "";
                                }
                                DialogHelper.showAlertDialog(_activity,
                                        getResources().getString(R.string.error),
                                        message);
                            }
                        }

                        // Runs for every response without a transport error, including those that
                        // just showed an error dialog. The check reads AppData, so a number stored
                        // by an earlier run also counts.
                        if(!StringHelper.isNullOrEmpty(AppData.getInstance().getWhatsAppNumber())) {
                            addWhatsAppToContacts();
                        }
                        else{
                            enrollDeviceForOTP();
                        }
                    } else if (result.Error instanceof UnknownHostException || result.Error instanceof HttpHostConnectException) {
                        DialogHelper.showAlertDialog(_activity,
                                getResources().getString(R.string.error),
                                getResources().getString(R.string.check_internet_connection));
                    } else {
                        ExceptionHelper.handleException(_activity, result.Error);
                    }
                } catch (Exception ex) {
                    ExceptionHelper.handleException(_activity, ex);
                }
            }
        });
    }

    /**
     * Makes sure the client's WhatsApp number is in the contacts before enrollment. With no
     * MainActivity nothing further happens, so enrollment does not start from here.
     */
    public void addWhatsAppToContacts() {
        Crashlytics.log(Log.DEBUG, TAG, "WhatsApp number found = " + AppData.getInstance().getWhatsAppNumber());

        final MainActivity mainActivity = getMainActivity();

        if(mainActivity != null) {
            try {
                boolean mobileNumberFound = mainActivity.isNumberInContacts(AppData.getInstance().getWhatsAppNumber());

                // An existing contact skips the prompt; a failed lookup is logged and falls
                // through to the prompt.
                if (mobileNumberFound) {
                    Crashlytics.log(Log.DEBUG, TAG, "WhatsApp number already exists in contacts.");
                    enrollDeviceForOTP();
                    return;
                }

            } catch (Exception ex) {
                Log.e(TAG, "Could not check for Whatsapp contact.", ex);
                Crashlytics.logException(ex);
            }

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.otp_contact));
            builder.setMessage(getResources().getString(R.string.otp_contact_message));
            // OK checks again, adds the number under the client name plus a label if it is still
            // missing, and then enrolls even if adding failed.
            builder.setPositiveButton(getResources().getString(R.string.btnOkText), (dialog, which) -> {
                try {
                    boolean mobileNumberFound = mainActivity.isNumberInContacts(AppData.getInstance().getWhatsAppNumber());
                    if (!mobileNumberFound) {
                        mainActivity.addNumberToContacts(AppData.getInstance().getWhatsAppNumber(), AppData.getInstance().getClientName() + " " + getResources().getString(R.string.access_control_string));
                    }
                }
                catch (Exception ex){
                    Log.e(TAG, "Could not add Whatsapp contact.", ex);
                    Crashlytics.logException(ex);
                }
                enrollDeviceForOTP();
            });
            // Cancel also enrolls, so each button leads to the OTP request.
            builder.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                }
                enrollDeviceForOTP();
            });
            builder.show();
        }
    }

    /**
     * Asks the server to send an OTP to the registration number for this device, then on success
     * stores the pending state and opens verification.
     */
    public void enrollDeviceForOTP() {

        MainActivity mainActivity = getMainActivity();

        try {
            if(!StringHelper.isNullOrEmpty(AppData.getInstance().getWhatsAppNumber()) && mainActivity != null){
                boolean mobileNumberFound = mainActivity.isNumberInContacts(AppData.getInstance().getWhatsAppNumber());

                if(mobileNumberFound) {
                    AccessControlApplication.isAppInstalled("com.whatsapp");
                }
            }
        }
        catch (Exception ex){
            Log.e(TAG, "Could not check for Whatsapp support.", ex);
            Crashlytics.logException(ex);
        }

        // Replaces the shared progress dialog; the callback below dismisses it.
        dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.otp_request));
        dialog.show();

        OpenItemData.getInstance().setIsInBackground(false);

        String url = APIHelper.getBaseUrlWithPathString("/Contacts/Enroll");

        // The number and the device's ANDROID_ID are sent as request headers.
        Map<String, String> headers = new HashMap<>();
        headers.put("ContactNumber", phoneNumberRegistration);
        headers.put("DeviceToken", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

        HttpClientHelper.volleyPOSTFormData(url, headers, (result) -> {
            try {
                if (dialog.isShowing())
                    dialog.dismiss();

                if (result.Error == null) {
                    String message = "";
                    int returnCode = 0;
                    JSONObject jsonObject = result.JSONObjectResult;
                    // getInt throws if ReturnCode is missing, and a null result object throws here
                    // too; the outer catch handles both.
                    returnCode = jsonObject.getInt("ReturnCode");
                    message = JSONHelper.getString(jsonObject, "Message");

                    // ReturnCode 200 shows the message and a second dialog whose OK button saves
                    // the sent time, the pending flag and the number, which onResume uses to
                    // reopen verification, and then opens it.
                    if (returnCode == 200) {
                        DialogHelper.showAlertDialog(_activity, getString(R.string.otp), message);

                        android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(_activity).create();
                        alertDialog.setTitle(getResources().getString(R.string.txtSettingsOTPHint));
                        alertDialog.setMessage(message);
                        alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.btnOkText),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AppData.getInstance().setVerificationOTPSentSeconds((System.currentTimeMillis() / 1000L));
                                AppData.getInstance().setIsRegistrationOTPSent(true);
                                AppData.getInstance().setPhoneNumberForVerification(phoneNumberRegistration);
                                showVerification();
                            }
                        });
                        alertDialog.show();
                    } else if (returnCode == 702) {
                        Crashlytics.log(Log.DEBUG, TAG, "Enrolment > " + returnCode + ": " + message);
                        Crashlytics.logException(new Exception("Enrolment > " + returnCode + ": " + message));

                        final String finalMessage = message;

                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(_activity);
                        builder.setTitle(getResources().getString(R.string.error));
                        builder.setMessage(finalMessage);

                        builder.setPositiveButton(getResources().getString(R.string.email_support_heading), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // The subject carries the server's message after the app name and
                                // the registration text.
                                String subject = String.format("%s - " + getResources().getString(R.string.registration_request) + " - %s", getResources().getString(R.string.app_name), finalMessage);
                                String message = String.format(getResources().getString(R.string.email_support_template), phoneNumberRegistration, "","", "");
                                sendSupportEmail(subject,message);
                            }
                        });

                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception ex) {
                                }
                            }
                        });
                        builder.show();
                    } else {
                        DialogHelper.showAlertDialog(_activity,
                                getResources().getString(R.string.error), message);
                        Crashlytics.log(Log.DEBUG, TAG, "Enrolment > " + returnCode + ": " + message);
                        Crashlytics.logException(new Exception("Enrolment > " + returnCode + ": " + message));
                    }
                } else if (result.Error instanceof UnknownHostException || result.Error instanceof HttpHostConnectException) {
                    DialogHelper.showAlertDialog(_activity,
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.check_internet_connection));
                } else {
                    ExceptionHelper.handleException(_activity, result.Error);
                    Crashlytics.logException(new Exception("Enrolment > " + result.Error));
                }
            } catch (Exception ex) {
                ExceptionHelper.handleException(_activity, ex);
                Crashlytics.logException(ex);
            }
        });
    }

    /**
     * When LocationResult reports it cannot get a location, the label becomes a settings link and
     * MainActivity, if present, shows the activation notification; any exception is only recorded.
     */
    protected void startLocationService(){
        try {
            LocationResult locationResult = new LocationResult();

            if (!locationResult.getLocation(this)) {
                setLocationTextWithLink();

                MainActivity mainActivity = getMainActivity();

                if(mainActivity != null) {
                    mainActivity.showLocationActivateNotification();
                }
            }
        }
        catch (Exception ex){
            Crashlytics.logException(ex);
        }
    }

    /**
     * Returns the application's stored location, which gotLocation keeps updated.
     */
    protected Location getLocation(){
        return AccessControlApplication.getLocation();
    }

    /**
     * Stores each non-null fix in both the SDK and the application, so sendMailWithComplexName
     * sees it; a null fix is ignored.
     */
    @Override
    public void gotLocation(Location location){
        //Got the location!
        if(location == null){
            return;
        }

        try{
            OpenItemSDK.setLocation(location);
            AccessControlApplication.setLocation(location);

            Crashlytics.log(Log.DEBUG, TAG, "Received location update > lat: " + location.getLatitude() + " lon:" + location.getLongitude() + " accuracy: " + location.getAccuracy());

            // runOnUiThread makes the label update run on the main thread whatever thread delivers
            // the callback.
            runOnUiThread(() -> {
                setLocationText(location.getLatitude() + ", " + location.getLongitude());
            });
        }
        catch(Exception ex){
            Crashlytics.logException(ex);
        }
    }

    private void setLocationText(String text) {

        // tvLocation can be null if the layout lacks the view, so the text is set only when it
        // exists.
        if (tvLocation != null) {
            tvLocation.setText(text);
        }
    }

    private void setLocationTextWithLink() {
        if (tvLocation != null) {

            String text = getResources().getString(R.string.location_not_found);

            SpannableString locationLinkText = new SpannableString(text);

            // The clickable span runs from the first "here" to one character before the end of the
            // text, so for a text ending in a period the period stays outside the link.
            int pos = text.indexOf("here");

            locationLinkText.setSpan(
                    new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);

                            // The underline is turned off while the rest of the link styling from
                            // super is kept.
                            ds.setUnderlineText(false);
                        }
                    }
            , pos
            , text.length()-1
            , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            tvLocation.setText(locationLinkText);
            // LinkMovementMethod is required for the ClickableSpan to receive taps; the
            // transparent highlight hides the pressed colour.
            tvLocation.setMovementMethod(LinkMovementMethod.getInstance());
            tvLocation.setHighlightColor(Color.TRANSPARENT);
        }
    }

    /**
     * Orders contracts by ClientName ignoring case. A missing name throws inside compare, is
     * logged, and the pair is treated as equal.
     */
    public class ContractComparator implements Comparator<HashMap<String, Object>> {
        @Override
        public int compare(HashMap<String, Object> left, HashMap<String, Object> right) {
            try {
                return ((String) left.get("ClientName")).compareToIgnoreCase((String)right.get("ClientName"));
            } catch (Exception ex) {
                Log.e(TAG, "Could not compare estates.", ex);
            }

            return 0;
        }
    }

    /**
     * Called once the alternate lookup finishes, whether it succeeded, failed or was skipped.
     */
    public interface ClientContractListener {
        void onComplete();
    }
}
