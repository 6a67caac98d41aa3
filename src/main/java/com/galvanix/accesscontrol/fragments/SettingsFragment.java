/*
 * Shows and edits this device's registration, notification preferences and, on guard devices, a
 * server-reachability indicator. Registration runs as a chain: saveClicked calls
 * getClientContract, which looks up the client key on the licensing URL. It may pass through
 * addWhatsAppToContacts, then calls getClientContact to enrol with a phone number and OTP. On
 * success loadDetails stores the contact and redraws through loadSettings(true). Persistent state
 * lives in the AppData and OpenItemData singletons, and the static flags are shared by every
 * instance of the class. onCreateView must run before the other methods, because they use the
 * views it looks up.
 */
package com.galvanix.accesscontrol.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.annimon.stream.Optional;
import com.crashlytics.android.Crashlytics;
import com.galvanix.accesscontrol.AccessControlApplication;
import com.galvanix.accesscontrol.MainActivity;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.BuildHelper;
import com.galvanix.openitemsdk.helpers.DialogHelper;
import com.galvanix.openitemsdk.helpers.ExceptionHelper;
import com.galvanix.openitemsdk.helpers.JSONHelper;
import com.galvanix.openitemsdk.helpers.Logger;
import com.galvanix.openitemsdk.helpers.MemoryHelper;
import com.galvanix.openitemsdk.helpers.PermissionHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.TextToSpeechHelper;
import com.galvanix.openitemsdk.helpers.exid.TestExIDActivity;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;
import com.galvanix.openitemsdk.helpers.http.HttpRequestAsyncTask;
import com.galvanix.openitemsdk.helpers.http.HttpResponseResult;
import com.galvanix.openitemsdk.helpers.location.LocationResult;
import com.galvanix.openitemsdk.helpers.scanners.ScanHelper;
import com.galvanix.openitemsdk.helpers.scanners.ScannerBase;
import com.galvanix.openitemsdk.helpers.tcp.TestOpenGateActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.philio.pinentry.PinEntryView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a LocationResultDelegate so gotLocation receives position fixes. It also acts as
 * MainActivity's FeatureStatusCallback: it registers itself in onStart and unregisters in onStop,
 * and while registered the activity can call refreshFeatures.
 */
public class SettingsFragment extends Fragment implements LocationResult.LocationResultDelegate, MainActivity.FeatureStatusCallback {

    private static String TAG = "SettingsFragment";
    /**
     * Created only by startMonitoringReachability, and only while null. onDestroyView cancels it
     * and sets it back to null, so a later view starts a fresh timer instead of keeping an old one
     * that points at stale views.
     */
    private Timer monitorReachability = null;
    /**
     * Holds "Version " plus the package versionName, set in onCreateView. doReachableCheck reuses
     * it as the prefix of the status text. If the package lookup fails it stays empty, and the
     * indicator then shows only the reachability words.
     */
    protected String versionInfo = "";
    /**
     * Static, so every instance shares it. onStart sets it to true and onStop sets it to false;
     * gotLocation drops location fixes that arrive while it is false.
     */
    static boolean active = false;
    /**
     * A single progress dialog field shared by getClientContract and getClientContact. Each of
     * them replaces it with a new dialog, and their response callbacks dismiss whichever dialog
     * the field holds when the response arrives.
     */
    private ProgressDialog dialog;
    /**
     * Items for the stand picker in switchStandSelected. updateResidences rebuilds it only when
     * linked customers exist; otherwise the previous contents stay in place.
     */
    private ArrayList<DialogHelper.ListDialogItem> residences = new ArrayList<>();
    /**
     * Root view returned from onCreateView. getWeakContentView and getWeakContext wrap it, and
     * ensureBanner searches it for the banner image.
     */
    private View _view;
    public Switch btnPasscodeSwitch;
    public Button btnSwitchStand;
    public Button btnSettingsGetOTP;
    public TextView tvPrefsTitle;
    public TextView tvVersion;
    public TextView tvLocation;
    public TextView lblSettingsMessage;
    public TextView lblSettingsMemberName;
    public TextView lblSettingsStand;
    public TextView lblSettingsAddress;
    public EditText txtSettingsKey;
    public EditText txtSettingsCellphoneNumber;
    public EditText txtSettingsOTP;
    public LinearLayout linNotificationPrefs;
    private MainActivity activity;
    /**
     * Static, so it lasts beyond one fragment instance. It becomes true only when a reflective
     * step in doReachableCheck or setMobileDataEnabled throws. Once true, doReachableCheck stops
     * trying to switch mobile data on and shows the settings prompt instead.
     */
    static boolean automaticDataEnableAttempted = false;

    /**
     * Static guard that lets the "mobile data disabled" prompt appear at most once while the class
     * stays loaded, even though the check repeats on the timer.
     */
    static boolean dialogDisplayed = false;

    int number_of_clicks = 0;
    boolean thread_started = false;
    final int DELAY_BETWEEN_CLICKS_IN_MILLISECONDS = 350;

    /**
     * Bound by ButterKnife.bind in onCreateView. It is hidden for guard devices, and
     * refreshFeatures applies that visibility again when features change.
     */
    @BindView(R.id.btnSettingsManageDeviceSettings)
    View btnSettingsManageDeviceSettings;

    /**
     * Returned by ButterKnife.bind; onDestroyView calls unbind on it to release the bound view.
     */
    private Unbinder unbinder;

    /**
     * Each call returns a new weak reference to the current root view. If no view has been created
     * yet, the reference holds null.
     */
    public WeakReference<View> getWeakContentView() {
        return new WeakReference<>(_view);
    }

    /**
     * Prefers the context of the inflated view. Before a view exists it falls back to the
     * MainActivity captured in onCreateView.
     */
    public WeakReference<Context> getWeakContext() {
        if (_view != null) {
            return new WeakReference<>(_view.getContext());
        } else {
            return new WeakReference<>(activity.getContext());
        }
    }

    /**
     * Holds the passcode switch. checkPasscodeSwitch shows it only when pre-booking and a
     * mandatory passcode are both configured.
     */
    public RelativeLayout layoutPasscode;

    /**
     * Inflates the layout, looks up the views, wires the listeners and, for guard devices, starts
     * reachability monitoring. Any exception is handed to ExceptionHelper, and whatever _view
     * holds at that point is still returned, so a failure part-way leaves the later listeners
     * unwired.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        try {

            if (container == null) {
                // We have different layouts, and in one of them this fragment's containing frame doesn't exist.  The fragment may still be created from its saved state, but there is no reason to try to create its view hierarchy because it isn't displayed.  Note this isn't needed -- we could just run the code below, where we would create and return the view hierarchy; it would just never be used.
                _view = super.onCreateView(inflater, container, savedInstanceState);
            } else {
                // Inflate the layout for this fragment
                _view = inflater.inflate(R.layout.settings, container, false);
            }

            unbinder = ButterKnife.bind(this, _view);

            // Later methods call MainActivity-specific members through this field, such as
            // isNumberInContacts, fetchMaintenanceMessage and addNumberToContacts. A host of any
            // other type throws here, and the outer catch absorbs the exception.
            activity = (MainActivity) getActivity();

            //These objects must exist on this screen to process...
            btnSettingsGetOTP = _view.findViewById(R.id.btnSettingsGetOTP);

            txtSettingsKey = _view.findViewById(R.id.txtSettingsKey);
            txtSettingsCellphoneNumber = _view.findViewById(R.id.txtSettingsCellphoneNumber);
            txtSettingsOTP = _view.findViewById(R.id.txtSettingsOTP);
            lblSettingsMessage = _view.findViewById(R.id.lblSettingsMessage);
            lblSettingsMemberName = _view.findViewById(R.id.lblSettingsMemberName);
            lblSettingsStand = _view.findViewById(R.id.lblSettingsStand);
            lblSettingsAddress = _view.findViewById(R.id.lblSettingsAddress);
            linNotificationPrefs = _view.findViewById(R.id.lin_notification_prefs);
            tvPrefsTitle = _view.findViewById(R.id.tv_notification_prefs_title);

            tvVersion = _view.findViewById(R.id.tv_version);

            tvLocation = _view.findViewById(R.id.tv_location);

            btnSwitchStand = _view.findViewById(R.id.btnSettingsStand);
            btnPasscodeSwitch = _view.findViewById(R.id.PasscodeSwitch);
            layoutPasscode = _view.findViewById(R.id.layoutPasscode);
            // Must run after layoutPasscode and btnPasscodeSwitch have been looked up, because it
            // dereferences both.
            checkPasscodeSwitch();

            // Restricts the phone and OTP fields to digits using numberFilter below.
            txtSettingsCellphoneNumber.setFilters(new InputFilter[] { numberFilter });
            txtSettingsOTP.setFilters(new InputFilter[] { numberFilter });

            // Has its own try block, so a failed package lookup only logs and leaves the version
            // label unchanged instead of aborting the rest of the setup.
            try {
                //Set version
                PackageManager manager = getActivity().getPackageManager();
                PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
                String version = info.versionName;
                versionInfo = "Version " + version;
                tvVersion.setText(versionInfo);
            }catch(Exception e){
                Log.e(TAG, "Could not set version number.", e);
            }

            // Guard-only setup: the troubleshooting menu on the version label, the APIHelper, and
            // the timer. On other devices api stays null, so doReachableCheck skips the indicator.
            if(AppData.getInstance().isGuard()) {
                tvVersion.setOnClickListener(tvVersionClickHandler);

                api = new APIHelper(getActivity(), _view);

                startMonitoringReachability();
            }

            btnSwitchStand.setOnClickListener(v -> switchStandSelected());

            // One button serves as "get OTP", "submit" and "sign out". saveClicked chooses the
            // action from the registration state, not from the button text.
            btnSettingsGetOTP.setOnClickListener(view -> saveClicked());

            // Fills the stand picker and sets the label alignment from any linked customers
            // already stored in AppData.
            updateResidences();

            // Changes only the button label. An empty OTP gives "get OTP". A non-empty OTP gives
            // "submit" only when a client key is also entered; with no key the label stays as it
            // was.
            txtSettingsOTP.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    if (StringHelper.isNullOrEmpty(txtSettingsOTP.getText().toString()))
                    {
                        btnSettingsGetOTP.setText(getString(R.string.get_otp));
                    }
                    else
                    {
                        if (!StringHelper.isNullOrEmpty(txtSettingsKey.getText().toString()))
                        {
                            btnSettingsGetOTP.setText(getString(R.string.submit));
                        }
                    }
                }
            });

            // Keeps the soft keyboard hidden when the screen opens, so it does not cover the form
            // before the user taps a field.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Guard devices do not get the shortcut to the app's system settings page.
            btnSettingsManageDeviceSettings.setVisibility(AppData.getInstance().isGuard() ? View.GONE : View.VISIBLE);

            btnSettingsManageDeviceSettings.setOnClickListener(v -> {
                showDeviceAppSettings();
            });

        } catch (Exception ex) {
            ExceptionHelper.handleException(getWeakContext(), ex);
        }
        // Returns the view even when the try block failed, so the host still gets a view to
        // attach.
        return _view;
    }

    /**
     * Follows the InputFilter contract: returning "" rejects the whole inserted chunk, and
     * returning null accepts it unchanged. Typing or pasting "0821" passes, while pasting "08a1"
     * is rejected entirely, not only the letter.
     */
    private InputFilter numberFilter = (source, start, end, dest, dstart, dend) -> {
        for (int i = start; i < end; i++) {
            if (source != null && !Character.isDigit(source.charAt(i)))
                return "";
        }
        return null;
    };
    /**
     * Both AppData flags must be true for the switch to show; otherwise the container is hidden
     * and no listener is set. While it is visible, each click stores the new state through
     * passcodeSwitch.
     */
    public void checkPasscodeSwitch()
    {
        if(AppData.getInstance().getMobileAppPreBook() && AppData.getInstance().getMobileAppPasscodeMandatory())
        {
            layoutPasscode.setVisibility(View.VISIBLE);
            btnPasscodeSwitch.setChecked(AppData.getInstance().getPasscodeSwitch());
            btnPasscodeSwitch.setOnClickListener(v -> passcodeSwitch());
        }
        else
        {
            layoutPasscode.setVisibility(View.GONE);
        }
    }

    /**
     * The timer must be cancelled here, because its task would otherwise keep calling
     * doReachableCheck against views that belong to a destroyed view hierarchy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (unbinder != null)
            unbinder.unbind();

        if (monitorReachability != null) {
            monitorReachability.cancel();
            monitorReachability = null;
        }
    }

    /**
     * Runs one check right away on the calling thread. It then schedules a java.util.Timer whose
     * first run comes after 30000 ms and whose later runs come every 90000 ms on the timer's
     * background thread. The null check stops a second call from starting a second timer.
     */
    protected void startMonitoringReachability(){

        doReachableCheck();

        if(monitorReachability == null){
            monitorReachability = new Timer();

            try {
                monitorReachability.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        try {
                            doReachableCheck();
                        }catch (Exception e){
                            // The exception is caught and logged because an uncaught exception in
                            // a TimerTask ends the Timer thread, which would stop every later
                            // check.
                            Crashlytics.log(Log.ERROR, TAG, "run monitorReachability error: " + e.getMessage() );
                            Crashlytics.logException(e);
                        }
                    }
                }, 30000L, 90000L);
            }catch (Exception e){
                Crashlytics.log(Log.ERROR, TAG, "monitorReachability error: " + e.getMessage() );
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * The menu position decides the action, so the case numbers must follow the order of the item
     * array: 0 cancel, 1 test gate, 2 ExID check, 3 permissions, 4 memory, 5 Wi-Fi toggle.
     * Reordering the array without changing the cases would run the wrong action.
     */
    View.OnClickListener tvVersionClickHandler = view -> {
        new AlertDialog.Builder(getContext())
                .setTitle("Troubleshoot")
                .setItems(new CharSequence[]{getString(R.string.cancel), getString(R.string.test_gate), getString(R.string.verify_register_exid), getString(R.string.android_permissions), getString(R.string.show_free_memory), getString(R.string.toffle_wifi)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 1:
                                // With no site id configured, the gate test screen opens.
                                // Otherwise only the configured base URL, site id and gate id are
                                // shown in an alert.
                                if(StringHelper.isNullOrEmpty(OpenItemData.getInstance().getSecsystSiteId())){
                                    Intent testLockActivity = new Intent(getActivity(), TestOpenGateActivity.class);
                                    SettingsFragment.this.startActivity(testLockActivity);
                                }else{

                                    DialogHelper.showAlertDialog(getActivity(), OpenItemData.getInstance().getSecsystBaseUrl() + "\n\r" + "SiteId:" + OpenItemData.getInstance().getSecsystSiteId() + "\n\r" + "GateId:" + OpenItemData.getInstance().getSecsystGateId());
                                }
                                break;
                            case 3:
                                DialogHelper.showLongToast(getActivity(), SettingsFragment.this.getString(R.string.android_permission_not_available));
                                break;
                            case 2:
                                Intent testExIDActivity = new Intent(getActivity(), TestExIDActivity.class);
                                SettingsFragment.this.startActivity(testExIDActivity);
                                break;
                            case 4:
                                // Joins the device name, OS details and memory usage into one
                                // text, one item per line. When a printer is available the dialog
                                // offers to print it; otherwise it offers to run System.gc.
                                String deviceDetails = BuildHelper.getDeviceName()
                                        + "\n" + BuildHelper.getDeviceOSDetails()
                                        + "\n" + MemoryHelper.getMemoryUsageString();

                                // The scanner is obtained before the dialog appears, so the
                                // "Print" handler can reuse it for printToPrinter.
                                if(ScanHelper.canPrint()){
                                    ScannerBase hwScanner = ScanHelper.getHardwareScanner(null, getActivity(), OpenItemSDK.getContext(), false, ScannerBase.RFIDType.NONE, ScannerBase.NfcType.NONE, null);
                                    DialogHelper.showConfirmDialog(getActivity(), "Device Memory Information", deviceDetails, "Print", "Dismiss", new DialogHelper.yesNoDialogListener() {
                                        public void yesButtonClicked() {
                                            DialogHelper.showShortToast(getActivity(), "Printing...");

                                            hwScanner.printToPrinter(deviceDetails);
                                        }

                                        public void noButtonClicked() {
                                        }
                                    });
                                }else {
                                    DialogHelper.showConfirmDialog(getActivity(), "Device Memory Information", deviceDetails, "Run GC", "Dismiss", new DialogHelper.yesNoDialogListener() {
                                        public void yesButtonClicked() {
                                            System.gc();
                                        }

                                        public void noButtonClicked() {
                                        }
                                    });
                                }
                                break;
                            case 5:
                                // Turns Wi-Fi off, then turns it back on after 3000 ms, but only
                                // if the hosting activity still exists and is not finishing. The
                                // WifiManager comes from the SDK's application context, so it does
                                // not depend on this fragment.
                                final WifiManager wifiManager = (WifiManager) OpenItemSDK.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                wifiManager.setWifiEnabled(false);
                                DialogHelper.showShortToast(getActivity(), "Wifi OFF");

                                // The click handler runs on the main thread, so this Handler posts
                                // to the main looper. The delayed runnable therefore already runs
                                // on the UI thread when it calls runOnUiThread.
                                new Handler().postDelayed(() -> {

                                    Activity activity = SettingsFragment.this.getActivity();

                                    if (activity != null && !activity.isFinishing()) {
                                        activity.runOnUiThread(() -> {
                                            wifiManager.setWifiEnabled(true);
                                            DialogHelper.showShortToast(getActivity(), "Wifi ON");
                                        });
                                    }
                                }, 3000);
                                break;
                            case 0:
                                dialog.dismiss();
                                break;
                        }
                    }

                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .create()
                .show();
    };

    /**
     * Can be called from the Timer thread as well as from the UI, so it posts its work to the UI
     * thread. It does nothing while the app is in the background or the fragment is not attached.
     * The posted work has two parts: an optional mobile-data check, then the reachability
     * indicator.
     */
    protected void doReachableCheck(){

        if(!OpenItemData.getInstance().isInBackground() && !this.isRemoving() && this.isAdded()) {

            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Only check data-enabled when mobile data checking is configured
                    try {
                        // Only runs when the SDK configuration asks for mobile-data checking.
                        // Otherwise it goes straight to the indicator.
                        if (OpenItemData.getInstance().getShouldCheckMobileData()) {
                            boolean isMobileDataEnabled = true;
                            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                            if (cm != null) {
                                // Reads the hidden getMobileDataEnabled method by reflection. If a
                                // reflective step fails, control jumps to the first catch below,
                                // which sets automaticDataEnableAttempted. That same jump also
                                // skips the indicator update for this run.
                                Method method = Class.forName(cm.getClass().getName()).getDeclaredMethod("getMobileDataEnabled");
                                method.setAccessible(true);
                                isMobileDataEnabled = (Boolean) method.invoke(cm);
                            }

                            // Data off and no attempt made yet: try to enable it silently. Data
                            // off, an attempt already made, and no prompt shown yet: show the
                            // confirm dialog once, where OK opens the system settings. In every
                            // other case nothing happens.
                            if (!isMobileDataEnabled && !automaticDataEnableAttempted) {
                                SettingsFragment.setMobileDataEnabled(activity, true);
                            } else if (!isMobileDataEnabled && automaticDataEnableAttempted && !dialogDisplayed) {
                                DialogHelper.showConfirmDialog(activity, getString(R.string.mobile_data_disabled), getString(R.string.please_enable_mobile_data), getString(R.string.ok_string), getString(R.string.cancel), new DialogHelper.yesNoDialogListener() {
                                    @Override
                                    public void yesButtonClicked() {
                                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                                    }

                                    @Override
                                    public void noButtonClicked() {

                                    }
                                });
                                // Set straight after showing the dialog, not in its buttons, so
                                // the next timer run does not stack a second prompt while the
                                // first one is still open.
                                dialogDisplayed = true;
                            }
                        }

                        //Set up the network-activity-indicator
                        if (tvVersion != null && api != null) {
                            // Resets the label to plain black on white before the asynchronous
                            // check. A colour from an earlier result therefore does not linger
                            // while the new check is pending.
                            tvVersion.setText(versionInfo);
                            tvVersion.setTextColor(Color.BLACK);
                            tvVersion.setBackgroundColor(Color.WHITE);

                            // The callback arrives later, so it checks the background and
                            // attachment conditions again before it touches the label.
                            api.doWithReachableCheck(reachable -> {
                                if (!OpenItemData.getInstance().isInBackground() && !SettingsFragment.this.isRemoving() && SettingsFragment.this.isAdded()) {

                                    if (tvVersion != null) {
                                        try {
                                            // Builds text such as "Version 1.2 <reachable text>
                                            // <last checked date>", using the string resources and
                                            // api.getLastReachableCheckedDateString.
                                            tvVersion.setText(versionInfo + " " + ((reachable) ? getString(R.string.server_reachable) : getString(R.string.server_not_reachable)) + " " + api.getLastReachableCheckedDateString());
                                            // When the network-activity indicator is enabled, the
                                            // background shows the success or important colour
                                            // depending on reachability. Otherwise it uses the
                                            // info colour whatever the result.
                                            if (OpenItemData.getInstance().getMobileAppNetworkActivityIndicator()) {
                                                tvVersion.setTextColor(Color.WHITE);
                                                tvVersion.setBackgroundColor((reachable) ? SettingsFragment.this.getResources().getColor(R.color.success) : SettingsFragment.this.getResources().getColor(R.color.important));
                                            } else {
                                                tvVersion.setTextColor(Color.WHITE);
                                                tvVersion.setBackgroundColor(SettingsFragment.this.getResources().getColor(R.color.info));
                                            }
                                        } catch (Exception e) {
                                            Crashlytics.log(Log.ERROR, TAG, "monitorReachability error: " + e.getMessage());
                                            Crashlytics.logException(e);
                                        }
                                    }
                                }
                            });
                        }
                    } catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                        //automaticDataEnableAttempted. So don't attempt it again...
                        automaticDataEnableAttempted = true;
                    } catch (Exception e) {
                        Crashlytics.log(Log.ERROR, TAG, "monitorReachability error: " + e.getMessage());
                        Crashlytics.logException(e);
                    }
                }
            });
        }
    }

    /**
     * Static, so doReachableCheck can call it with just a context. It returns nothing, and failure
     * is reported only by setting automaticDataEnableAttempted. Nothing at all happens when the
     * default-preferences boolean "pref_key_auto_data" is false; when the key is missing it counts
     * as true.
     */
    public static void setMobileDataEnabled(Context context, boolean enabled) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if(prefs.getBoolean("pref_key_auto_data", true)) {
            // Lollipop and later call TelephonyManager's setDataEnabled by reflection. Older
            // releases reach into the ConnectivityManager's internal service object instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // Do "modem.setDataEnabled(enabled)"
                    final TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // getDeclaredMethod throws when the method does not exist, and the catch below
                    // then turns that into automaticDataEnableAttempted.
                    Method setMobileEnabledMethod = telephonyService.getClass().getDeclaredMethod("setDataEnabled", new Class[]{boolean.class});
                    if (null != setMobileEnabledMethod) {
                        setMobileEnabledMethod.invoke(telephonyService, enabled);
                    }
                } catch (Exception ex) {
                    // disable the automatic turning on of mobile data
                    automaticDataEnableAttempted = true;
                }
            } else {
                // The older path makes two attempts. First it calls setMobileDataEnabled(boolean)
                // on the mService object. If that signature is missing, it tries
                // setMobileDataEnabled(String, boolean), passing the package name.
                final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                try {

                    //Attempt 1
                    Class conmanClass = null;
                    Field iConnectivityManagerField = null;
                    Object iConnectivityManager = null;

                    // Attempt 1: read the private "mService" field, make it accessible, and call
                    // the one-argument method on the object it holds.
                    conmanClass = Class.forName(conman.getClass().getName());
                    iConnectivityManagerField = conmanClass.getDeclaredField("mService");
                    iConnectivityManagerField.setAccessible(true);
                    iConnectivityManager = iConnectivityManagerField.get(conman);

                    Class iConnectivityManagerClass;
                    iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
                    Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
                    setMobileDataEnabledMethod.setAccessible(true);

                    setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
                } catch (NoSuchMethodException ex) {

                    // Reached only on NoSuchMethodException, so other failures from attempt 1,
                    // such as a missing field, go to the last catch without a second try.
                    final ConnectivityManager conman2 = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    try {
                        //Attempt 2
                        Class iConnectivityManager2Class = null;
                        Class conmanClass2 = Class.forName(conman2.getClass().getName());
                        Field iConnectivityManagerField2 = conmanClass2.getDeclaredField("mService");
                        iConnectivityManagerField2.setAccessible(true);
                        Object iConnectivityManager2 = iConnectivityManagerField2.get(conman2);

                        iConnectivityManager2Class = Class.forName(iConnectivityManager2.getClass().getName());
                        Method setMobileDataEnabledMethod2 = iConnectivityManager2Class.getDeclaredMethod("setMobileDataEnabled", String.class, Boolean.TYPE);
                        Object[] arguments = new Object[2];
                        // The two-argument variant takes the caller's package name first and the
                        // enabled flag second.
                        arguments[0] = context.getPackageName();
                        arguments[1] = enabled;
                        setMobileDataEnabledMethod2.setAccessible(true);

                        setMobileDataEnabledMethod2.invoke(iConnectivityManager2, arguments);
                    } catch (Exception e) {
                        // disable the automatic turning on of mobile data
                        automaticDataEnableAttempted = true;
                    }
                } catch (Exception ex) {
                    // disable the automatic turning on of mobile data
                    automaticDataEnableAttempted = true;
                }
            }
        }
    }

    /**
     * Each return to the screen reloads it from AppData with forceRefresh false, which also asks
     * the server for the current contact.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadSettings(false);

        ensureBanner();

        Crashlytics.log(Log.INFO, "SettingsFragment", "Setting screen name: " + "SettingsFragment");
        Crashlytics.setString("CurrentSelectedTab", "SettingsFragment");

        // The background flag is cleared before doReachableCheck, because that method does nothing
        // while the flag is set.
        if(AppData.getInstance().isGuard()){
            OpenItemData.getInstance().setIsInBackground(false);

            this.doReachableCheck();
        }
    }

    /**
     * Guard devices get an extra reachability check once the saved view state has been put back.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if(AppData.getInstance().isGuard())
            this.doReachableCheck();
    }

    @Override
    public void onPause() {
        super.onPause();

        // While the user is unregistered, the typed number is saved on pause and again on stop.
        // loadSettings puts it back into the field when the screen returns.
        if(!AppData.getInstance().getIsRegistered())
            AppData.getInstance().setMemberNumber(txtSettingsCellphoneNumber.getText().toString());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Enables location updates in gotLocation. onStop clears this flag.
        active = true;

        //Set the callback for refreshing features
        try {
            // Registration lets MainActivity call refreshFeatures on this fragment. onStop removes
            // it so a stopped fragment is not called.
            if (getActivity() != null) {
                ((MainActivity) getActivity()).setFeatureStatusCallback(this);
            }
        }catch(Exception e){
            Logger.e(TAG, "Failed to setFeatureStatusCallback.", e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // From this point gotLocation ignores new fixes until onStart runs again.
        active = false;

        if(!AppData.getInstance().getIsRegistered())
            AppData.getInstance().setMemberNumber(txtSettingsCellphoneNumber.getText().toString());

        //Clean up the callback
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setFeatureStatusCallback(null);
        }

        // Releases the text-to-speech engine that promptForPermissions may have created for guard
        // devices.
        TextToSpeechHelper.close();
    }

    /**
     * Looks up the banner image in this fragment's view and hands it to MainActivity to fill.
     */
    private void ensureBanner() {
        ImageView ivBanner = _view.findViewById(R.id.iv_banner);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setBanner(ivBanner);
        }
    }

    /**
     * With forceRefresh false, it also fetches the contact from the server. That response leads to
     * loadDetails, whose finally calls loadSettings(true), which redraws without another request
     * and so ends the chain.
     */
    public void loadSettings(boolean forceRefresh) {

        // Fills the phone field from AppData, so a number kept by onPause or onStop reappears
        // here.
        txtSettingsCellphoneNumber.setText(AppData.getInstance().getMemberNumber());

        // The stand label shows the selected customer id and falls back to the default id when
        // none has been chosen.
        if (StringHelper.isNullOrEmpty(AppData.getInstance().getCustomerIDOnly())) {
            lblSettingsStand.setText(AppData.getInstance().getCustomerIDDefault());
        } else {
            lblSettingsStand.setText(AppData.getInstance().getCustomerIDOnly());
        }

        // Hidden when the full customer id is empty or when shouldShowCustomerID returns true, and
        // visible otherwise.
        if(StringHelper.isNullOrEmpty(AppData.getInstance().getCustomerID()) || AppData.getInstance().shouldShowCustomerID()) {
            lblSettingsStand.setVisibility(View.GONE);
        }else {
            lblSettingsStand.setVisibility(View.VISIBLE);
        }

        lblSettingsAddress.setText(AppData.getInstance().getCustomerAddress());

        if (StringHelper.isNullOrEmpty(AppData.getInstance().getCustomerAddress())) {
            lblSettingsAddress.setVisibility(View.GONE);
        } else {
            lblSettingsAddress.setVisibility(View.VISIBLE);
        }

        lblSettingsMemberName.setText(AppData.getInstance().getMemberName());

        if (StringHelper.isNullOrEmpty(AppData.getInstance().getMemberName())) {
            lblSettingsMemberName.setVisibility(View.GONE);
        } else {
            lblSettingsMemberName.setVisibility(View.VISIBLE);
        }

        // Long-pressing the member name opens a logging dialog with three buttons: upload logs,
        // toggle logging, or cancel.
        lblSettingsMemberName.setOnLongClickListener(view -> {

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
            builder.setTitle(getString(R.string.logging));
            builder.setMessage(getString(R.string.assisting_user_message));

            builder.setPositiveButton(getString(R.string.upload), (dialog, which) -> {

                // Names the file "logs_" followed by the current time in yyyyMMdd_HH_mm_ss form,
                // then ".txt". Files saved at different seconds therefore get different names.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
                String date = format.format(new Date());
                String fileName = "logs_" + date + ".txt";
                // Saves only when the helper reports the storage permission as granted. Otherwise
                // nothing is saved on this tap, and the user has to tap Upload again.
                if(PermissionHelper.isPermissionGrantedAndRequest(getContext(), this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    OpenItemSDK.SaveLogsToFileTask saveTask = new OpenItemSDK.SaveLogsToFileTask();
                    saveTask.execute(new String[]{fileName, AppData.getInstance().getMemberNumber()});
                }
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                }
            });

            // Flips the stored logging flag. The toast then reads the flag back, so it shows the
            // new state.
            builder.setNeutralButton(getString(R.string.toggle), (dialog, which) -> {
                boolean isLoggingEnabled = AppData.getInstance().getIsLoggingEnabled();
                AppData.getInstance().setIsLoggingEnabled(!isLoggingEnabled);

                if (activity != null) {
                    Toast.makeText(activity, getString(R.string.logging) + getString(AppData.getInstance().getIsLoggingEnabled() ? R.string.enabled : R.string.disabled), Toast.LENGTH_LONG).show();
                }
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                }
            });

            builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                }
            });

            builder.show();
            // Returning false reports the long click as not consumed.
            return false;
        });

        // Registered layout: the button becomes Sign out, the phone number is locked, the OTP
        // field is hidden, and the notification preferences are shown.
        if (AppData.getInstance().getIsRegistered()) {
            btnSettingsGetOTP.setEnabled(true);

            btnSettingsGetOTP.setText(getString(R.string.sign_out));
            btnSettingsGetOTP.setTextColor(getResources().getColor(R.color.header_button));

            txtSettingsCellphoneNumber.setEnabled(false);
            txtSettingsOTP.setVisibility(View.INVISIBLE);

            // A non-empty built-in ClientConfigKey resource hides the key field. Otherwise the
            // stored key is shown read-only, and the field is hidden when no key is stored.
            if(!AccessControlApplication.getAppContext().getString(R.string.ClientConfigKey).isEmpty()){
                txtSettingsKey.setVisibility(View.INVISIBLE);
            }else{
                String clientKey = AppData.getInstance().getClientConfigKey();
                if (!clientKey.isEmpty()){
                    txtSettingsKey.setText(clientKey);
                    txtSettingsKey.setVisibility(View.VISIBLE);
                    txtSettingsKey.setEnabled(false);
                }else{
                    txtSettingsKey.setVisibility(View.INVISIBLE);
                }
            }


            lblSettingsMessage.setVisibility(View.GONE);

            linNotificationPrefs.setVisibility(View.VISIBLE);
            // Rebuilds the preference check boxes from the tags stored in AppData before any
            // server refresh arrives.
            loadNotificationPrefs();

            // Skipped when loadDetails calls back with true, which stops the load and request
            // cycle from repeating.
            if (!forceRefresh) {

                String memberNumber = AppData.getInstance().getMemberNumber();

                // The request body is empty; the server is expected to identify the contact some
                // other way.
                HashMap<String, Object> map = new HashMap<>();
                // Response handling: code 702 shows an error dialog that leads to sign-out. Code
                // 500 shows the message. Any other code, including -1 when ReturnCode is absent,
                // is treated as contact data. A transport error shows the disconnected notice.
                HttpClientHelper.volleyPOSTFormData(APIHelper.getBaseUrlWithPathString("/Contacts/GetContactByDeviceToken"), map, result -> {
                    try {
                        if (result.Error == null) {
                            JSONObject jo = result.JSONObjectResult;
                            int returnCode = -1;
                            String message = "";

                            if (jo != null) {
                                if (jo.has("ReturnCode")) {
                                    returnCode = jo.getInt("ReturnCode");
                                    message = JSONHelper.getString(jo, "Message");
                                }
                            }

                            // For 702, a message containing "expired" in any letter case offers a
                            // support email. Any other 702 message offers only OK, which signs out
                            // and clears the fields.
                            if(returnCode == 702) {
                                if (message.toLowerCase().contains("expired")) {

                                    final String messageCopy = message;

                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                                    builder.setTitle(getString(R.string.error));
                                    builder.setMessage(messageCopy);
                                    builder.setPositiveButton(getString(R.string.email_support_heading), (dialog, which) -> {
                                        // Builds a subject of the form "<app name> - <registration
                                        // request> - <server message>" and fills the body template
                                        // with number, client, customer id and name.
                                        String subject = String.format("%s - " + getString(R.string.registration_request) + " - %s", getResources().getString(R.string.app_name), messageCopy);
                                        String body = String.format(getResources().getString(R.string.email_support_template), AppData.getInstance().getMemberNumber(), AppData.getInstance().getClientName(), AppData.getInstance().getCustomerID(), AppData.getInstance().getMemberName());

                                        if (getActivity() != null) {
                                            ((MainActivity) getActivity()).sendSupportEmail(subject, body);
                                        }
                                    });
                                    builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                                        try {
                                            dialog.dismiss();
                                        } catch (Exception ex) {
                                            // ignore
                                        }

                                        //Log the user out...
                                        Optional.ofNullable(getActivity()).map(Activity::getApplication).executeIfPresent(a -> ((AccessControlApplication) a).signOut());
                                    });
                                    builder.show();
                                } else {
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                                    builder.setTitle(getString(R.string.error));
                                    builder.setMessage(message);
                                    builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> doSignOutAndClearValues());
                                    builder.show();
                                }
                            } else if(returnCode == 500) {
                                // Shows the server message with no sign-out.
                                DialogHelper.showAlertDialog(getActivity(), getString(R.string.error), message);
                            } else {
                                // loadDetails is called even when the JSON is null. It then skips
                                // parsing but still calls the activity hooks and
                                // loadSettings(true).
                                loadDetails(result.JSONObjectResult);

                                // The raw contact JSON is cached only when the response had a
                                // body.
                                if(result.JSONObjectResult != null) {
                                    AppData.getInstance().setContactByDeviceTokenResult(result.JSONObjectResult);

                                }
                            }
                        } else {
                            // Shown on a network or transport error, when result.Error is set.
                            DialogHelper.showInternetDisconnected(getWeakContentView());
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Error in post-execute.", ex);
                    }
                });
            }
        } else {
            // Unregistered layout: a generic app shows an editable key field. A branded app hides
            // the field but fills it with the built-in key, so getClientContract still finds a
            // key.
            if(AppData.getInstance().getIsGenericApp())
                txtSettingsKey.setVisibility(View.VISIBLE);
            else {
                txtSettingsKey.setVisibility(View.INVISIBLE);
                txtSettingsKey.setText(AccessControlApplication.getAppContext().getString(R.string.ClientConfigKey));
            }

            txtSettingsKey.setEnabled(true);
            txtSettingsCellphoneNumber.setEnabled(true);
            txtSettingsOTP.setVisibility(View.VISIBLE);
            btnSettingsGetOTP.setEnabled(true);

            btnSettingsGetOTP.setTextColor(getResources().getColor(R.color.lightblue));

            lblSettingsMessage.setVisibility(View.VISIBLE);

            linNotificationPrefs.setVisibility(View.GONE);
        }
    }

    /**
     * Copies contact fields from the server JSON into AppData and marks the device registered.
     * JSONObject.getString throws on a missing key, which sends control to the outer catch. Fields
     * already written before that key stay written. The finally block redraws in every case.
     */
    public void loadDetails(JSONObject json) {
        try {
            if (json != null) {
                // Stores "CustomerID PrincipalName". For example, CustomerID "C42" with
                // PrincipalName "Main" gives "C42 Main".
                AppData.getInstance().setCustomerID(MessageFormat.format("{0} {1}", json.getString("CustomerID"), json.getString("PrincipalName")));

                // A stand picked through switchStandSelected is kept, because the selected id is
                // only filled in when it is empty. The default id below is overwritten every time.
                if(StringHelper.isNullOrEmpty(AppData.getInstance().getCustomerIDOnly()))
                    AppData.getInstance().setCustomerIDOnly(json.getString("CustomerID"));

                AppData.getInstance().setCustomerIDDefault(json.getString("CustomerID"));

                AppData.getInstance().setCustomerTypeID(json.getInt("CustomerTypeID"));
                AppData.getInstance().setMemberName(json.getString("ContactName"));
                AppData.getInstance().setCustomerAddress(json.getString("CustomerAddress"));
                AppData.getInstance().setIsRegistered(true);
                AppData.getInstance().setMemberLocation(json.getString("Location"));
                AppData.getInstance().setPrincipalPanicNr(json.getString("PrincipalTelNo"));
                AppData.getInstance().setClientConfigKey(json.getString("ClientConfigKey"));
                // When the server sends no DefaultCountryCode, it falls back to "za".
                if (json.has("DefaultCountryCode"))
                    AppData.getInstance().setDefaultCountryCode(json.getString("DefaultCountryCode"));
                else
                    AppData.getInstance().setDefaultCountryCode("za");

                AppData.getInstance().setPossibleNotificationTags(json.getString("PossibleNotificationTags"));
                AppData.getInstance().setUserNotificationTags(json.getString("Tags"));

                // With no local number, the server's number is adopted. Otherwise the local number
                // is replaced only when StringHelper.equalsMobileNumbers considers the two the
                // same number, which keeps the server's formatting without switching to another
                // number.
                String oldCN = AppData.getInstance().getMemberNumber();
                String newCN = json.getString("ContactNumber");

                if(StringHelper.isNullOrEmpty(oldCN) && !StringHelper.isNullOrEmpty(newCN))
                    AppData.getInstance().setMemberNumber(newCN);

                if(!StringHelper.isNullOrEmpty(newCN)){
                    if(StringHelper.equalsMobileNumbers(oldCN, newCN)){
                        AppData.getInstance().setMemberNumber(newCN);
                    }
                }

                // Rebuilds the stand picker and its layout from the linked customers currently in
                // AppData.
                updateResidences();
            }

            // Has its own try block, so a failure in these activity calls is only logged and does
            // not reach the "error loading details" handler. These calls also run when json is
            // null.
            try {
                //Update the Maintenance message on home
                activity.fetchMaintenanceMessage();

                //Check for version updates for App and Configuration from Remote settings...
                activity.checkForAppConfigUpdates();
            } catch (Exception ex) {
                Log.e(TAG, "Could not check app version against online.", ex);
            }
        } catch (Exception ex) {
            ExceptionHelper.handleException(getWeakContext(), getString(R.string.error_loading_details), ex);
        } finally {
            loadSettings(true);
        }
    }

    /**
     * Opens the system "app details" page for this package in a new task.
     */
    private void showDeviceAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getActivity().getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Created in onCreateView only for guard devices, and null otherwise. doReachableCheck tests
     * for null before using it.
     */
    protected APIHelper api;
    /**
     * True once the licence lookup has returned a ClientName. While it is true, the next submit
     * skips the lookup and goes straight to getClientContact. Each lookup response first resets it
     * to false.
     */
    private boolean hasClientContract = false;

    /**
     * Requires a non-empty client key. It disables the button to block a second submit; every
     * failure path enables it again, and on success getClientContact's finally does so.
     */
    public void getClientContract() throws JSONException {

        if (StringHelper.isNullOrEmpty(txtSettingsKey.getText().toString())) {
            DialogHelper.showAlertDialog(getActivity(), getString(R.string.client_key), getString(R.string.enter_key_provided));
            return;
        }

        // A disabled button makes saveClicked show the busy message instead of starting a second
        // request.
        btnSettingsGetOTP.setEnabled(false);

        if(hasClientContract) {
            getClientContact();
        }else{
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.loading));
            dialog.show();

            //For the valid url, the txtSettingsKey may have spaces added. Remove them and try...
            txtSettingsKey.setText(txtSettingsKey.getText().toString().replace(" ", ""));
            // The key, with its spaces removed (for example "AB 12 CD" becomes "AB12CD"), is
            // appended directly to the licUrl string resource. The cleaned key is also written
            // back into the field, so what the user sees matches what was sent.
            HttpClientHelper.GET(getString(R.string.licUrl) + txtSettingsKey.getText().toString(), new HttpRequestAsyncTask.HttpResponseDelegate() {
                @Override
                public void onPostExecute(HttpResponseResult result) {
                    // Reset first, so only a response that yields a ClientName sets it back to
                    // true.
                    hasClientContract = false;

                    try {
                        if (dialog.isShowing())
                            dialog.dismiss();

                        if (result.Error == null) {

                            JSONObject json = result.JSONObjectResult;

                            if (json == null) {
                                DialogHelper.showAlertDialog(getActivity(), getString(R.string.client_key), getString(R.string.client_key_not_found));
                                hasClientContract = false;
                            } else {
                                // A response without ClientName counts as "key not found", just
                                // like an empty body.
                                String tmpClientName = JSONHelper.getString(json, "ClientName");
                                if (tmpClientName != null) {
                                    // The ReportUrl from the licence becomes the base URL used by
                                    // the enrolment and tag-update requests.
                                    AppData.getInstance().setBaseUrl(JSONHelper.getString(json, "ReportUrl"));
                                    AppData.getInstance().setClientName(tmpClientName);
                                    AppData.getInstance().setClientConfigKey(txtSettingsKey.getText().toString());

                                    if(JSONHelper.getString(json, "WhatsAppNumber") != "null") {
                                        if (!StringHelper.isNullOrEmpty(JSONHelper.getString(json, "WhatsAppNumber"))) {
                                            AppData.getInstance().setWhatsAppNumber(JSONHelper.getString(json, "WhatsAppNumber"));
                                        }
                                    }

                                    hasClientContract = true;
                                } else {
                                    DialogHelper.showAlertDialog(getActivity(), getString(R.string.client_key), getString(R.string.client_key_not_found));
                                    hasClientContract = false;
                                }
                            }

                            // Without a contract nothing goes on to enrolment, so the button is
                            // free for another try.
                            if (!hasClientContract)
                                btnSettingsGetOTP.setEnabled(true);

                            // When a WhatsApp number is stored, even from an earlier lookup, the
                            // flow goes through addWhatsAppToContacts, which continues to
                            // enrolment only if hasClientContract is true. Otherwise enrolment
                            // starts directly when a contract was found.
                            if(!StringHelper.isNullOrEmpty(AppData.getInstance().getWhatsAppNumber())) {
                                addWhatsAppToContacts();
                            } else {
                                if(hasClientContract) {
                                    getClientContact();
                                }
                            }
                        } else {
                            ExceptionHelper.handleException(getActivity(), result.Error);
                            btnSettingsGetOTP.setEnabled(true);
                        }
                    } catch (Exception ex) {

                        ExceptionHelper.handleException(getActivity(), ex);
                        btnSettingsGetOTP.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * If the stored number is already in the contacts, enrolment continues at once. Otherwise the
     * user is asked first, and both OK and Cancel continue to getClientContact when a contract
     * exists, so the answer only decides whether the contact is added.
     */
    public void addWhatsAppToContacts() {
        Crashlytics.log(Log.DEBUG, TAG, "WhatsApp number found = " + AppData.getInstance().getWhatsAppNumber());

        if(activity.isNumberInContacts(AppData.getInstance().getWhatsAppNumber())){
            Crashlytics.log(Log.DEBUG, TAG, "WhatsApp number already exists in contacts.");
            if(hasClientContract) {
                getClientContact();
            }
        }else{
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.otp_contact));
            builder.setMessage(getString(R.string.allow_to_add_number_to_contacts));
            builder.setPositiveButton(getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Checks the contacts again, in case the number was added while the dialog was
                    // open. The contact name is the client name followed by the access_control
                    // string.
                    if(!activity.isNumberInContacts(AppData.getInstance().getWhatsAppNumber()))
                        activity.addNumberToContacts(AppData.getInstance().getWhatsAppNumber(), AppData.getInstance().getClientName() + getString(R.string.access_control));

                    if(hasClientContract) {
                        getClientContact();
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try {
                        dialog.dismiss();
                    } catch (Exception ex) {
                        // ignore
                    }

                    if(hasClientContract) {
                        getClientContact();
                    }
                }
            });

            builder.show();
        }
    }
    /**
     * Counts OTP replies (return code 200) during this fragment's life. Once it is above zero,
     * WhatsAppSupported is sent as "false".
     */
    private int numberOfOTPAttempts = 0;
    /**
     * With an empty phone number it only enables the button again. Otherwise it clears the stored
     * customer fields and the registered flag before the request, so a failed enrolment leaves the
     * device unregistered.
     */
    public void getClientContact(){

        if (!StringHelper.isNullOrEmpty(txtSettingsCellphoneNumber.getText().toString())) {
            String whatsAppSupported = "false";

            AppData.getInstance().setCustomerTypeID(0);
            AppData.getInstance().setCustomerID("");
            AppData.getInstance().setLinkedToCustomers("");
            AppData.getInstance().setCustomerIDOnly("");
            AppData.getInstance().setCustomerIDDefault("");
            AppData.getInstance().setMemberName("");
            AppData.getInstance().setCustomerAddress("");
            AppData.getInstance().setIsRegistered(false);

            // "true" is sent only when all of these hold: a WhatsApp number is stored, it is in
            // the contacts, the app with package com.whatsapp is installed, and no OTP reply has
            // come back yet.
            if(!StringHelper.isNullOrEmpty(AppData.getInstance().getWhatsAppNumber())){
                if(activity.isNumberInContacts(AppData.getInstance().getWhatsAppNumber())){
                    if(AccessControlApplication.isAppInstalled("com.whatsapp")){

                        if(numberOfOTPAttempts < 1){
                            whatsAppSupported = "true";
                        }
                    }
                }
            }

            // An empty OTP, after removing spaces, means this request asks for a code. A non-empty
            // OTP means a login attempt, and the progress message shows which one it is.
            String otp = txtSettingsOTP.getText().toString().replace(" ", "");

            dialog = new ProgressDialog(getActivity());
            if(!StringHelper.isNullOrEmpty(otp)) {
                dialog.setMessage(getString(R.string.logging_in));
            }else{
                dialog.setMessage(getString(R.string.otp_request));
            }
            dialog.show();

            // The base URL must end with a separator, because "Contacts/EnrollDevice" is appended
            // straight after it. DeviceToken is the device's Settings.Secure.ANDROID_ID.
            String url = MessageFormat.format("{0}Contacts/EnrollDevice?ContactNumber={1}&DeviceToken={2}&otp={3}&WhatsAppSupported={4}", AppData.getInstance().getBaseUrl(), txtSettingsCellphoneNumber.getText().toString(), Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID), otp, whatsAppSupported);
            HttpClientHelper.GET(url, new HttpRequestAsyncTask.HttpResponseDelegate() {
                @Override
                public void onPostExecute(HttpResponseResult result) {

                    try {
                        if (dialog.isShowing())
                            dialog.dismiss();

                        if (result.Error == null) {

                            JSONObject json = result.JSONObjectResult;
                            UUID contactGuid = JSONHelper.getUUID(json, "ContactGuid");

                            // A ContactGuid in the reply means the device is enrolled. The number
                            // and details are stored, the screen is redrawn through loadDetails,
                            // and MainActivity then checks supervisor and feature status.
                            if (contactGuid != null) {
                                AppData.getInstance().setMemberNumber(txtSettingsCellphoneNumber.getText().toString());

                                AppData.getInstance().setContactDetails(json);
                                loadDetails(json);

                                DialogHelper.showAlertDialog(getActivity(), getString(R.string.registered_string), getString(R.string.device_linked_message));
                                AccessControlApplication.setCrashlyticsUserKeys();

                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).checkSupervisorAndFeatureStatus();
                                }

                            } else {

                                // Without a ContactGuid, return code 200 is treated as "OTP sent":
                                // its message goes under the OTP hint title and the attempt count
                                // goes up. Any other code is shown as an error.
                                int returnCode = json.getInt("ReturnCode");
                                String message = JSONHelper.getString(json, "Message");

                                if(returnCode == 200){
                                    numberOfOTPAttempts+=1;
                                    DialogHelper.showAlertDialog(getActivity(), getString(R.string.txtSettingsOTPHint), message);
                                }else {
                                    DialogHelper.showAlertDialog(getActivity(), getString(R.string.error), message);
                                }
                            }
                        } else {
                            ExceptionHelper.handleException(getActivity(), result.Error);

                        }
                    } catch (Exception ex) {
                        ExceptionHelper.handleException(getActivity(), ex);
                    } finally {
                        // The finally block enables the button again on every outcome of the
                        // enrolment response.
                        btnSettingsGetOTP.setEnabled(true);
                    }
                }
            });
        } else {
            btnSettingsGetOTP.setEnabled(true);
        }
    }

    /**
     * A registered device goes to the sign-out dialog. An unregistered one starts the licence
     * lookup only when no request is already running.
     */
    public void saveClicked() {
        try {
            if (AppData.getInstance().getIsRegistered()) {
                signOut();
            } else {
                if(btnSettingsGetOTP.isEnabled()) {
                    //First fetch the valuer from licensing server and only proceed to the OTP stage once the URL is set for the first time
                    getClientContract();
                }else{
                    DialogHelper.showAlertDialog(getActivity(), getString(R.string.busy), getString(R.string.busy_message));
                }
            }
        } catch (Exception ex) {
            ExceptionHelper.handleException(getActivity(), ex);
        }
    }

    /**
     * The chosen value becomes the selected customer id. loadDetails keeps that selection on later
     * refreshes.
     */
    public void switchStandSelected(){

        DialogHelper.showListDialog(getString(R.string.select_residence), residences, android.R.layout.simple_list_item_1, getContext(), new DialogHelper.ListDialogListener() {
            @Override
            public void onItemSelected(DialogInterface dialog, int position, String value) {
                lblSettingsStand.setText(value);
                AppData.getInstance().setCustomerIDOnly(value);
            }
        });
    }

    /**
     * With linked customers, the list is the default id followed by each CustomerID in the stored
     * JSON array. For example, default "C1" with [{"CustomerID":"C2"},{"CustomerID":"C3"}] gives
     * C1, C2, C3. Without linked customers, the list keeps whatever it held before.
     */
    public void updateResidences() {
        if (AppData.getInstance().hasPossibleLinkedCustomers()) {

            residences = new ArrayList<>();
            String defaultCustomer = AppData.getInstance().getCustomerIDDefault();
            // The default customer is added first, so it is the first entry in the picker.
            residences.add(DialogHelper.listDialogItemString(defaultCustomer));

            if (btnSwitchStand != null) {
                btnSwitchStand.setVisibility(View.VISIBLE);
                lblSettingsStand.setTextColor(getResources().getColor(R.color.black));

                // With linked customers, the stand label loses its centering so it can sit beside
                // the switch button. removeRule exists only from API 17, which is why the version
                // check is there.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lblSettingsStand.getLayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                }
                lblSettingsStand.setLayoutParams(params);
            }

            try {
                // A parse error is logged. Entries added before the failing element stay in the
                // list.
                JSONArray linkedCustomers = new JSONArray(AppData.getInstance().getLinkedToCustomers());
                for (int i = 0; i < linkedCustomers.length(); i++) {
                    String customerID = linkedCustomers.getJSONObject(i).getString("CustomerID");
                    residences.add(DialogHelper.listDialogItemString(customerID));
                }
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        } else {
            // Without linked customers, the switch button is hidden and the label is centred again
            // in the light-blue theme colour.
            if (btnSwitchStand != null) {
                btnSwitchStand.setVisibility(View.GONE);
                lblSettingsStand.setTextColor(getResources().getColor(R.color.theme_lightblue));

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lblSettingsStand.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lblSettingsStand.setLayoutParams(params);
            }
        }
    }

    /**
     * Builds the sign-out confirmation. When OTP-on-logout is required, a five-digit PIN view is
     * added to the dialog. With no base URL configured, sign-out is local and skips the server.
     */
    public void signOut() {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.sign_out));

        final PinEntryView pinView;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        pinView = (PinEntryView) inflater.inflate(R.layout.pinentryview5, null);

        // Typing the fifth character signs out with the typed code after a 500 ms delay, without
        // waiting for the dialog buttons.
        pinView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (editable.length() == 5) {
                    DialogHelper.showShortToast(getActivity(), "Signing out...");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doSignoutFromAlert(editable.toString());
                        }
                    }, 500);
                }
            }
        });

        if(AppData.getInstance().getMobileAppRequireOTPonLogout()){
            builder.setMessage(getString(R.string.sign_out_supervisor_message) + "\n");
            builder.setView(pinView);
        }else{
            builder.setMessage(getString(R.string.sign_out_message));
        }

        builder.setPositiveButton(getString(R.string.sign_out), (dialog, which) -> {

            // With no SDK base URL there is no server to tell, so the values are cleared locally
            // at once.
            if(StringHelper.isNullOrEmpty(OpenItemData.getInstance().getBaseUrl())) {
                doSignOutAndClearValues();
            } else {
                String supervisorPIN = pinView.getText().toString();

                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                }

                // Passes an empty code. doSignoutFromAlert then calls the server only when
                // OTP-on-logout is not required; otherwise sign-out goes through the PIN entry.
                doSignoutFromAlert("");
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {

            try {
                dialog.dismiss();
            } catch (Exception ex) {
                // ignore
            }
        });
        builder.show();
    }

    /**
     * Contacts the server only when no OTP is required or a code was given. A reply whose
     * ReturnCode string equals "200" in any letter case clears the local state; any other reply
     * shows the server message. A null reply shows nothing.
     */
    private void doSignoutFromAlert(String otp){

        if(!AppData.getInstance().getMobileAppRequireOTPonLogout() || !StringHelper.isNullOrEmpty(otp)) {
            APIHelper api = new APIHelper(activity, getView());
            api.signOut(otp, (success, data) -> {

                if (data != null) {
                    String returnCode = JSONHelper.getString(data, "ReturnCode");
                    String message = JSONHelper.getString(data, "Message");

                    if (!TextUtils.isEmpty(returnCode) && returnCode.equalsIgnoreCase("200")) {
                        doSignOutAndClearValues();
                    } else {
                        DialogHelper.showAlertDialog(activity, getString(R.string.sign_out_error), message);
                    }
                }
            });
        }
    }

    /**
     * Clears the entry fields. A generic app gets an empty key and a branded app gets its built-in
     * key back. The application-wide sign-out runs only while the fragment is still attached to an
     * activity.
     */
    private void doSignOutAndClearValues(){

        String clientKey = "";
        if(AppData.getInstance().getIsGenericApp())
            clientKey = "";
        else {
            clientKey = AccessControlApplication.getAppContext().getString(R.string.ClientConfigKey);
        }

        txtSettingsKey.setText(clientKey);
        txtSettingsOTP.setText("");
        txtSettingsCellphoneNumber.setText("");

        // Runs through Optional, so a detached fragment skips the application sign-out instead of
        // throwing.
        Optional.ofNullable(getActivity()).map(Activity::getApplication).executeIfPresent(application -> ((AccessControlApplication) application).signOut());
    }

    /**
     * Rebuilds the preference list from scratch. Each possible tag becomes a checkable row whose
     * tag holds the raw tag name, checked when the user's stored tags contain it.
     */
    public void loadNotificationPrefs(){
        // This also removes the title view, which is added back further down unless the list is
        // "none".
        linNotificationPrefs.removeAllViews();

        ArrayList<String> possiblePrefs = AppData.getInstance().getPossibleNotificationTagsArray();

        // A "none" entry leaves the container empty, without the title and without any rows.
        if(possiblePrefs.contains("none")) {
            // "None" preference specified, so exit (leaving the title gone)...
            return;
        }

        linNotificationPrefs.addView(tvPrefsTitle);

        ArrayList<String> userPrefs = AppData.getInstance().getUserNotificationTagsArray();
        for(String pref : possiblePrefs){
            CheckedTextView prefOption = new CheckedTextView(getActivity());
            prefOption.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            prefOption.setText(getFriendlyNotificationType(pref));
            prefOption.setTag(pref);

            //Try to get the native checkmark (standard Android checkmark will display if failed per exception)
            try {
                // Uses the theme's multiple-choice indicator as the check mark. If that fails, the
                // row keeps the default CheckedTextView look.
                final int[] attrs = {android.R.attr.listChoiceIndicatorMultiple};
                TypedArray a = getActivity().getTheme().obtainStyledAttributes(attrs);
                Drawable checkMarkDrawable = a.getDrawable(0);
                a.recycle();

                prefOption.setCheckMarkDrawable(checkMarkDrawable);
            } catch(Exception ex){
                Log.e(TAG, "Could not get native checkmark indicator.", ex);
            }

            if(userPrefs.contains(pref)) {
                prefOption.setChecked(true);
            }else{
                prefOption.setChecked(false);
            }

            // Each tap flips the row and adds or removes its tag in a fresh copy of the stored
            // list. The contains checks prevent duplicates. The list is then saved and sent to the
            // server.
            prefOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckedTextView t = (CheckedTextView) view;
                    t.setChecked(!t.isChecked());

                    ArrayList<String> userPrefs = AppData.getInstance().getUserNotificationTagsArray();
                    String tag = (String) t.getTag();

                    if(t.isChecked()){
                        if(!userPrefs.contains(tag)) {
                            userPrefs.add(tag);
                        }
                    }else{
                        if(userPrefs.contains(tag))
                            userPrefs.remove(tag);
                    }

                    // Saved locally before the server call, so the choice is kept even if the
                    // request fails.
                    AppData.getInstance().setUserNotificationTags(userPrefs);
                    updateUserNotificationPrefs();
                }
            });

            linNotificationPrefs.addView(prefOption);
        }
    }

    /**
     * Maps the known tags to display labels; unknown tags come back unchanged, so "Gate" shows as
     * "Gate". The match is case-sensitive, so "enter" is not mapped.
     */
    public String getFriendlyNotificationType(String type){

        String result;

        switch (type){
            case "Enter":
                result = "Entry (visitor arrival)";
                break;
            case "Exit":
                result = "Exit (visitor departure)";
                break;
            case "Bulk":
                result = "General announcements";
                break;
            case "Emergency":
                result = "Emergencies";
                break;
            case "Promotions":
                result = "Promotions";
                break;
            case "Newsletters":
                result = "Newsletters";
                break;
            case "Golf":
                result = "Golf";
                break;

            default:
                result = type;
                break;
        }

        return result;
    }

    /**
     * Posts the member number and the stored tag string to the base URL followed by
     * "Contacts/UpdateTags/". Any exception is reported only while the fragment still has a
     * context.
     */
    public void updateUserNotificationPrefs(){

        HashMap<String, Object> urlObject = new HashMap<>();
        urlObject.put("ContactNumber", AppData.getInstance().getMemberNumber());
        urlObject.put("Tags", AppData.getInstance().getUserNotificationTags());

        String url = MessageFormat.format("{0}Contacts/UpdateTags/", AppData.getInstance().getBaseUrl());
        HttpClientHelper.POST(url, urlObject, new HttpRequestAsyncTask.HttpResponseDelegate() {
            @Override
            public void onPostExecute(HttpResponseResult result) {
                if(result != null) {
                    try {
                        if (result.Error == null) {

                            JSONObject returnObj = result.JSONObjectResult;
                            int code = returnObj.getInt("ReturnCode");

                        }
                    } catch (Exception ex) {
                        if(getContext() != null) {
                            ExceptionHelper.handleException(getContext(), ex);
                        }
                    }
                }
            }
        });
    }

    /**
     * getLocation returns whether tracking started; fixes then arrive through gotLocation. If it
     * did not start, the label shows a settings link and MainActivity shows its location
     * notification.
     */
    protected void startLocationService() {
        try {
            LocationResult locationResult = new LocationResult();
            boolean locationStarted = locationResult.getLocation(this);
            if (!locationStarted) {
                setLocationTextWithLink();

                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showLocationActivateNotification();
                }
            }
        } catch (Exception ex) {
            ExceptionHelper.handleException(getWeakContext(), ex);
        }
    }

    /**
     * Returns the last fix stored in the application by gotLocation.
     */
    protected Location getLocation() {
        return AccessControlApplication.getLocation();
    }

    /**
     * Null fixes are ignored. Fixes that arrive while the fragment is stopped or detached are
     * dropped as well, and are then stored neither in the SDK nor in the application.
     */
    @Override
    public void gotLocation(final Location location) {

        try {
            if (location != null) {

                if (active && isAdded()) {

                    //Update global setting
                    OpenItemSDK.setLocation(location);
                    AccessControlApplication.setLocation(location);

                    Crashlytics.log(Log.DEBUG, TAG, "Received location update > lat: " + location.getLatitude() + " lon:" + location.getLongitude() + " accuracy: " + location.getAccuracy());

                    // Shows the position as "latitude, longitude" on the UI thread. For example,
                    // 12.5 and 34.25 give "12.5, 34.25".
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                setLocationText(location.getLatitude() + ", " + location.getLongitude());
                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    private void setLocationText(String text) {
        if (tvLocation != null)
            tvLocation.setText(text);
    }

    /**
     * Turns the "location not found" text into a clickable link that starts where the
     * location_link string first appears. Tapping it opens the system location settings, and
     * updateDrawState removes the usual underline.
     */
    private void setLocationTextWithLink() {

        if (tvLocation != null) {
            String locationFailedDisplay = getString(R.string.location_not_found);
            SpannableString ss = new SpannableString(locationFailedDisplay);

            int linkPosition = locationFailedDisplay.indexOf(getString(R.string.location_link));
            ClickableSpan clickableSpan = new ClickableSpan() {

                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }

                // Override this method to remove the underline
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            };

            ss.setSpan(clickableSpan, linkPosition, locationFailedDisplay.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvLocation.setText(ss);
            tvLocation.setMovementMethod(LinkMovementMethod.getInstance());
            tvLocation.setHighlightColor(Color.TRANSPARENT);
        }
    }


    /**
     * Guard devices request every permission the helper lists and start location tracking if fine
     * location is already granted. They also set up text-to-speech, falling back to the system TTS
     * check screen. Other devices ask only for fine location.
     */
    private void promptForPermissions(Context context) {
        if(AppData.getInstance().isGuard()) {

            // The request result is not used here. Location starts only when the check below finds
            // the permission already granted; otherwise it waits for a later refreshFeatures.
            PermissionHelper.isPermissionGrantedAndRequest(context, this, PermissionHelper.allPermissions(context));
            //If permissions were already there, start location calculation directly (otherwise wait for permission callback)...
            if (PermissionHelper.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                startLocationService();
            }

            TextToSpeechHelper.create(getContext(),
                    () -> {
                        // TTS initiation successful
                    },
                    () -> {
                        // TTS initiation failed. Start the activity to configure TTS
                        TextToSpeechHelper.startTtsCheckIntent(getActivity(), 180);
                    });
        }else{
            // Location tracking starts here only if the permission is already held when this call
            // returns.
            if (PermissionHelper.isPermissionGrantedAndRequest(context, this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                startLocationService();
            }
        }
    }

    /**
     * Called by MainActivity through the callback registered in onStart. It asks for permissions
     * again and starts location once they are allowed.
     */
    @Override
    public void refreshFeatures() {
        //Re-check permissions and start location services once they are allowed
        if(getContext() != null) {
            promptForPermissions(getContext());
        }

        // Applies the guard rule again, because the guard status may have changed with the
        // refreshed features.
        btnSettingsManageDeviceSettings.setVisibility(AppData.getInstance().isGuard() ? View.GONE : View.VISIBLE);
    }

    /**
     * Stores the switch's current checked state, which checkPasscodeSwitch reads back the next
     * time the view is built.
     */
    public void passcodeSwitch()
    {
        boolean isChecked = btnPasscodeSwitch.isChecked();
        AppData.getInstance().setPasscodeSwitch(isChecked);
    }
}
