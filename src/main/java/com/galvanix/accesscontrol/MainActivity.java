/*
 * Runs the app's main tabbed screen and the actions its fragments call back into. onCreate
 * registers the activity with the application, makes tab selection swap fragments into
 * tab_content, builds the tabs and starts watching the server. It then either launches
 * registration for a result or fetches the member's contact details. Each successful fetch stores
 * the details in AppData, rebuilds the tabs only when the JSON text has changed, and then notifies
 * any FeatureStatusCallback. The remaining methods build the dialogs and intents for sharing
 * booking PINs, contacts, sounds, location prompts, support mail and the offline banner.
 */
package com.galvanix.accesscontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.location.LocationManagerCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.controls.booking.BookingArrayItem;
import com.galvanix.accesscontrol.controls.booking.BookingArrayItemAdapter;
import com.galvanix.accesscontrol.controls.inbox.MessageActivity;
import com.galvanix.accesscontrol.controls.registration.RegistrationActivity;
import com.galvanix.accesscontrol.controls.web.WebActivity;
import com.galvanix.accesscontrol.fragments.BookingsFragment;
import com.galvanix.accesscontrol.fragments.InboxFragment;
import com.galvanix.accesscontrol.fragments.InformationFragment;
import com.galvanix.accesscontrol.fragments.PanicButtonFragment;
import com.galvanix.accesscontrol.fragments.RemoteFragment;
import com.galvanix.accesscontrol.fragments.ScanFragment;
import com.galvanix.accesscontrol.fragments.SettingsFragment;
import com.galvanix.accesscontrol.fragments.VisitorFragment;
import com.galvanix.accesscontrol.modules.registration.SupportActivity;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.DialogHelper;
import com.galvanix.openitemsdk.helpers.JSONHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;
import com.google.android.material.tabs.TabLayout;

import net.gotev.hostmonitor.HostMonitor;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The tab host. Each tab holds one of the app's fragments; the estate's settings decide which
 * tabs are shown. An unregistered phone is sent to the registration screen first.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Request code that matches the registration screen's result in onActivityResult.
     */
    private static final int REGISTRATION_REQUEST = 701;

    public interface FeatureStatusCallback {
        void refreshFeatures();
    }

    public interface MessageTypeListener {
        /** 1 = WhatsApp, 2 = SMS, 3 = share. */
        void onMessageTypeSelected(int messageType);
    }

    private TabLayout tabs;
    /**
     * Runs parallel to the TabLayout's tabs: the fragment at index i belongs to tab i, so addTab
     * always appends to both together and setupTabs clears both.
     */
    private final List<Fragment> tabFragments = new ArrayList<>();
    /**
     * Holds only the last callback set. It is notified after every successful contact-details
     * fetch, whether or not the tabs were rebuilt.
     */
    private FeatureStatusCallback featureStatusCallback;
    /** The details the tabs were last built from: the same details again keep the fragments in use. */
    private String tabsDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        ((AccessControlApplication) getApplication()).setMainActivity(this);
        tabs = findViewById(R.id.tabs);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // Only selection swaps the content; reselecting the current tab leaves its fragment in
            // place.
            @Override public void onTabSelected(TabLayout.Tab tab) { showTab(tab.getPosition()); }
            @Override public void onTabUnselected(TabLayout.Tab tab) { }
            @Override public void onTabReselected(TabLayout.Tab tab) { }
        });
        // Built before any details are fetched, so an unregistered phone gets only the settings
        // tab.
        setupTabs();
        startHostMonitor();

        if (!AppData.getInstance().getIsRegistered()) {
            startActivityForResult(new Intent(this, RegistrationActivity.class), REGISTRATION_REQUEST);
        } else {
            checkSupervisorAndFeatureStatus();
        }
        // A launch from a tapped notification also opens that message on top of the tabs.
        openNotifiedMessage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to the running activity go through the same check as the launch
        // intent.
        openNotifiedMessage(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REGISTRATION_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // startHostMonitor does nothing while the base URL has no host, so it is tried
                // again once registration succeeds.
                startHostMonitor();
                checkSupervisorAndFeatureStatus();
            } else if (!AppData.getInstance().getIsRegistered()) {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        AccessControlApplication app = (AccessControlApplication) getApplication();
        // Clears the reference only if it still points here, so a newer MainActivity that has
        // already registered itself, for instance after signOut, is not unset.
        if (app.getMainActivity() == this) {
            app.setMainActivity(null);
        }
        super.onDestroy();
    }

    /** A tapped push notification (request 810) opens its message. */
    private void openNotifiedMessage(Intent intent) {
        String guid = intent == null ? null : intent.getStringExtra("MESSAGE_GUID_EXTRA");
        // Needs both the matching request code and a non-empty GUID; a null intent gives a null
        // guid and is skipped.
        if (intent != null && intent.getIntExtra("REQUEST_CODE", 0) == 810 && !StringHelper.isNullOrEmpty(guid)) {
            startActivity(new Intent(this, MessageActivity.class).putExtra("MESSAGE_GUID_EXTRA", guid));
        }
    }

    public Context getContext() {
        return this;
    }

    // Tabs

    /** Rebuilds the tabs from the estate's settings, keeping the selected one where it remains. */
    void setupTabs() {
        // The title is read before the tabs are removed, because removeAllTabs loses the
        // selection.
        String selected = selectedTabTitle();
        tabs.removeAllTabs();
        tabFragments.clear();
        AppData data = AppData.getInstance();
        if (data.getIsRegistered()) {
            addTab(R.string.bookings, new BookingsFragment());
            // The Regulars tab needs the feature on and not hidden; the information tab needs a
            // link. For example, a registered phone with Regulars on and no link gets seven tabs:
            // Bookings, Regulars, Inbox, Panic, Remotes, Scan, Settings.
            if (data.getMobileAppRegulars() && !data.getMobileAppRegularsTabHidden()) {
                addTab(R.string.main_tab_regulars, new VisitorFragment());
            }
            addTab(R.string.main_tab_inbox, new InboxFragment());
            addTab(R.string.main_tab_panic, new PanicButtonFragment());
            addTab(R.string.main_tab_remotes, new RemoteFragment());
            addTab(R.string.main_tab_scan, new ScanFragment());
            if (!StringHelper.isNullOrEmpty(data.getMobileAppInformationLink())) {
                addTab(R.string.main_tab_information, new InformationFragment());
            }
        }
        // Settings is always added, so there is at least one tab even when the phone is
        // unregistered.
        addTab(R.string.main_tab_settings, new SettingsFragment());
        int select = 0;
        // Matches by displayed title, so a tab whose position shifts, for example when Regulars
        // appears before Inbox, stays selected. If no title matches, the first tab is used.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (String.valueOf(tabs.getTabAt(i).getText()).equals(selected)) {
                select = i;
            }
        }
        if (tabs.getTabCount() > 0) {
            // New fragment instances were created above, so the content is replaced directly with
            // the one for the chosen position.
            tabs.getTabAt(select).select();
            showTab(select);
        }
    }

    private void addTab(int title, Fragment fragment) {
        tabFragments.add(fragment);
        // Passing false stops addTab from selecting the tab; setupTabs chooses the selection after
        // all tabs exist.
        tabs.addTab(tabs.newTab().setText(title), false);
    }

    private void showTab(int position) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.tab_content, tabFragments.get(position)).commitAllowingStateLoss();
    }

    private String selectedTabTitle() {
        int position = tabs.getSelectedTabPosition();
        // Returns null when no tab is selected or the tab has no text, as on the first setupTabs
        // call.
        TabLayout.Tab tab = position < 0 ? null : tabs.getTabAt(position);
        return tab == null || tab.getText() == null ? null : tab.getText().toString();
    }

    public boolean isTabSelected(String title) {
        return title != null && title.equals(selectedTabTitle());
    }

    // The estate's settings

    public void setFeatureStatusCallback(FeatureStatusCallback callback) {
        featureStatusCallback = callback;
    }

    /** Fetches the member's details with the estate's settings, then refreshes what they show. */
    public void checkSupervisorAndFeatureStatus() {
        fetchContactDetails(null);
    }

    public void checkForAppConfigUpdates() {
        // Does the same fetch as checkSupervisorAndFeatureStatus.
        fetchContactDetails(null);
    }

    /** Shows the estate's maintenance message, if it has one. */
    public void fetchMaintenanceMessage() {
        fetchContactDetails(message -> {
            if (!StringHelper.isNullOrEmpty(message)) {
                DialogHelper.showAlertDialog(this, getString(R.string.app_name), message);
            }
        });
    }

    private interface MaintenanceListener {
        void onMaintenanceMessage(String message);
    }

    private void fetchContactDetails(MaintenanceListener maintenanceListener) {
        // No request is made without a base URL, so no callback or listener runs in that case.
        if (StringHelper.isNullOrEmpty(AppData.getInstance().getBaseUrl())) {
            return;
        }
        HttpClientHelper.GET(APIHelper.getBaseUrlWithPathString("Contacts/GetContactByDeviceToken"), result -> {
            // A missing ReturnCode counts as 200. Only a non-JSON reply or an explicit other code
            // is dropped, and nothing is shown to the user.
            if (result.JSONObjectResult == null || result.JSONObjectResult.optInt("ReturnCode", 200) != 200) {
                return;
            }
            // The details are stored even when the activity is finishing; only the tab rebuild is
            // skipped then.
            AppData.getInstance().setContactDetails(result.JSONObjectResult);
            // tabsDetails starts null, so the first successful reply always rebuilds the tabs. A
            // later reply with identical text keeps the fragments in use.
            if (!isFinishing() && !result.JSONObjectResult.toString().equals(tabsDetails)) {
                tabsDetails = result.JSONObjectResult.toString();
                setupTabs();
            }
            if (featureStatusCallback != null) {
                featureStatusCallback.refreshFeatures();
            }
            if (maintenanceListener != null) {
                // Called on every successful reply; fetchMaintenanceMessage ignores an empty
                // message.
                maintenanceListener.onMaintenanceMessage(JSONHelper.getString(result.JSONObjectResult, "MaintenanceMessage"));
            }
        });
    }

    public void setBanner(ImageView view) {
        if (view == null) {
            return;
        }
        // The banner shows only when the stored settings have a BannerImageURL.
        if (!AppData.getInstance().shouldShowBannerImage()) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        Glide.with(this).load(AppData.getInstance().getBannerImageURL()).into(view);
        String target = AppData.getInstance().getBannerTargetURL();
        // With no target URL the click listener is cleared, so a reused view does not keep an
        // earlier link.
        view.setOnClickListener(StringHelper.isNullOrEmpty(target) ? null
                : v -> startActivity(new Intent(this, WebActivity.class).putExtra("TARGET_URL", target)));
    }

    // Bookings

    /** Gets the visitor's PIN message from the server and offers the ways to send it. */
    public void getPINMessageAndShowActionSheet(String number, String name, Date caseDate) {
        // The server call, the choice of sending method and the send happen in that order. The
        // number used is the one the PIN listener hands back.
        AppData.getInstance().getPINMessageFromServer(this, number, name, caseDate,
                (visitorNumber, message) -> showMessageTypeActionSheet(type -> sendMessage(type, message, visitorNumber)));
    }

    private void sendMessage(int messageType, String message, String number) {
        // 1 and 2 open WhatsApp and SMS; any other value, including 3 from the sheets, opens the
        // system share chooser.
        switch (messageType) {
            case 1:
                AppData.getInstance().sendWhatsApp(message, number, this);
                break;
            case 2:
                AppData.getInstance().sendTextMessage(message, number, this);
                break;
            default:
                Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message);
                startActivity(Intent.createChooser(share, getString(R.string.share_pin)));
        }
    }

    public void showMessageTypeActionSheet(MessageTypeListener listener) {
        String[] types = {getString(R.string.main_send_whatsapp), getString(R.string.main_send_sms), getString(R.string.share)};
        new AlertDialog.Builder(this)
                .setTitle(R.string.share_pin)
                .setItems(types, (dialog, which) -> listener.onMessageTypeSelected(which + 1))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void createGroupMessage(JSONArray visitors, Runnable onDone) {
        AppData.getInstance().createGroupJSONFromServer(this, visitors, onDone);
    }

    /** The actions on a listed booking: send its PIN to the visitor again, or call them. */
    public void showQuickBookRowSelectActionSheet(BookingArrayItemAdapter adapter, int position) {
        BookingArrayItem booking = adapter.getItem(position);
        String message = getString(R.string.main_booking_pin_message, booking.VisitorName, booking.BookingPin);
        String[] actions = {getString(R.string.main_send_whatsapp), getString(R.string.main_send_sms),
                getString(R.string.share), getString(R.string.main_call_visitor)};
        new AlertDialog.Builder(this)
                .setTitle(booking.VisitorName)
                .setItems(actions, (dialog, which) -> {
                    // Index 3 is the fourth item, calling. Indexes 0 to 2 map to message types 1
                    // to 3, as in showMessageTypeActionSheet.
                    if (which == 3) {
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + booking.VisitorPhoneNumber)));
                    } else {
                        sendMessage(which + 1, message, booking.VisitorPhoneNumber);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // Support

    public void sendSupportEmail(String subject, String body) {
        startActivity(new Intent(this, SupportActivity.class)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body));
    }

    // Contacts

    public boolean isNumberInContacts(String number) {
        if (StringHelper.isNullOrEmpty(number)) {
            return false;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        // try-with-resources closes the cursor. Any exception, such as a SecurityException without
        // contacts permission, is logged and gives false.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null)) {
            // True when at least one contact matches the number.
            return cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        }
    }

    /** Opens the contacts app with the number and name filled in, for the resident to save. */
    public void addNumberToContacts(String number, String name) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION)
                .setType(ContactsContract.RawContacts.CONTENT_TYPE)
                .putExtra(ContactsContract.Intents.Insert.NAME, name)
                .putExtra(ContactsContract.Intents.Insert.PHONE, number);
        startActivity(intent);
    }

    // Sounds and notices

    public void playValidBeep() {
        // Plays the acknowledgement tone for 200 milliseconds at full notification volume, using a
        // new ToneGenerator on each call.
        new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_ACK, 200);
    }

    /** Plays the named sound from res/raw. */
    public void playSound(String soundName) {
        // getIdentifier returns 0 for an unknown name, and MediaPlayer.create can return null.
        // Either way nothing plays.
        int sound = getResources().getIdentifier(soundName, "raw", getPackageName());
        MediaPlayer player = sound == 0 ? null : MediaPlayer.create(this, sound);
        if (player != null) {
            // The player releases itself when the sound finishes, so no reference to it is kept.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }

    public void showNotificationAlert(String guid, String title, String messageBody) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(messageBody)
                .setPositiveButton(R.string.main_view_message, (dialog, which) ->
                        startActivity(new Intent(this, MessageActivity.class).putExtra("MESSAGE_GUID_EXTRA", guid)))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Asks the resident to switch location on when it is off. */
    public void showLocationActivateNotification() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A null location manager also leads to the prompt.
        if (manager != null && LocationManagerCompat.isLocationEnabled(manager)) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.location_not_active)
                .setMessage(R.string.enable_location_message)
                .setPositiveButton(R.string.ok, (dialog, which) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // Reachability

    /** Watches the estate's server (the base URL's host and port); HostReachabilityReceiver shows its status. */
    private void startHostMonitor() {
        Uri url = Uri.parse(AppData.getInstance().getBaseUrl());
        if (url.getHost() != null) {
            HostMonitor.start(this, url.getHost(), url.getPort() != -1 ? url.getPort() : "https".equals(url.getScheme()) ? 443 : 80);
        }
    }

    public void setOnline() {
        // setOnline hides the tvOffline banner and setOffline shows it.
        findViewById(R.id.tvOffline).setVisibility(View.GONE);
    }

    public void setOffline() {
        findViewById(R.id.tvOffline).setVisibility(View.VISIBLE);
    }
}
