package com.galvanix.accesscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.fragments.SettingsFragment;
import com.galvanix.accesscontrol.modules.registration.SupportActivity;
import com.google.android.material.tabs.TabLayout;

import me.philio.pinentry.PinEntryView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.server.EstateServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final EstateServer server = TestSupport.server();
    private MainActivity main;

    /** Starts the app and opens the Settings tab (the last) once the estate's tabs are in place. */
    private SettingsFragment openSettings(int tabCount) {
        main = TestSupport.startApp();
        TabLayout tabs = main.findViewById(R.id.tabs);
        // The tab count grows as the estate's settings arrive, so selecting earlier could pick a
        // tab that is not Settings; the tests pass 8 for a registered resident and 1 for an
        // unregistered phone.
        TestSupport.waitFor(() -> tabs.getTabCount() == tabCount);
        tabs.getTabAt(tabCount - 1).select();
        // Idling runs the work the selection posted to the main looper before the fragment is
        // looked up; the cast assumes Settings is what the container then holds.
        TestSupport.idle();
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.tab_content);
    }

    /** The resident's Settings, with the estate's settings as given (key, value, ...). */
    private SettingsFragment registeredSettings(Object... estateSettings) throws Exception {
        TestSupport.registeredAs(TestSupport.RESIDENT);
        // Arguments are read as key, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException at the last key; for example ("ShowCustomerID", false)
        // puts one entry into the oakridge settings.
        for (int i = 0; i < estateSettings.length; i += 2) {
            server.settings("oakridge").put((String) estateSettings[i], estateSettings[i + 1]);
        }
        SettingsFragment settings = openSettings(8);
        // The member's name appearing marks that the resident's details have come back, so later
        // reads of the labels see the reply rather than the layout's defaults.
        TestSupport.waitFor(() -> "Thandi Mokoena".contentEquals(settings.lblSettingsMemberName.getText()));
        return settings;
    }

    private static AlertDialog waitForDialog(String text) {
        // Title and message are joined with a space and searched together, so the text may sit in
        // either; a dialog with no title still matches, since null is concatenated as "null".
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + " " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        TestSupport.idle();
    }

    @Test
    public void registeredResidentSeesDetailsFromTheServer() throws Exception {
        SettingsFragment settings = registeredSettings();

        // The expected address is read from the server's record rather than written out, so it
        // follows the data file.
        assertEquals(server.resident(TestSupport.RESIDENT).optString("CustomerAddress"), settings.lblSettingsAddress.getText().toString());
        assertEquals(View.VISIBLE, settings.lblSettingsAddress.getVisibility());
        assertEquals("Sign out", settings.btnSettingsGetOTP.getText().toString());
        assertFalse(settings.txtSettingsCellphoneNumber.isEnabled());
        assertTrue(settings.tvVersion.getText().toString().startsWith("Version "));

        main.findViewById(R.id.btnSettingsManageDeviceSettings).performClick();
        Intent appSettings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        assertEquals("package:" + main.getPackageName(), appSettings.getDataString());
    }

    @Test
    public void expiredReplyOffersSupportAndSignsOutOnCancel() throws Exception {
        TestSupport.registeredAs(TestSupport.RESIDENT);
        server.resident(TestSupport.RESIDENT).put("Expired", true);
        main = TestSupport.startApp();
        // The first tab (Bookings) answers the 702 with its own dialog; no estate settings arrive, so Settings is tab 6 of 6.
        AlertDialog bookings = waitForDialog(EstateServer.EXPIRED);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(5).select();
        TestSupport.idle();
        // The Bookings dialog already contains the EXPIRED text, so without first waiting for a
        // newer dialog, waitForDialog would return it at once.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != bookings);
        AlertDialog expired = waitForDialog(EstateServer.EXPIRED);

        // The positive button opens the support form, with a subject ending in the registration
        // request and the EXPIRED text and the member number in the body.
        press(expired, DialogInterface.BUTTON_POSITIVE);
        Intent support = shadowOf(main).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), support.getComponent().getClassName());
        assertTrue(support.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Registration request - " + EstateServer.EXPIRED));
        assertTrue(support.getStringExtra(Intent.EXTRA_TEXT).contains(TestSupport.RESIDENT));

        // The same dialog serves the negative button: cancelling clears the registration, finishes
        // this screen and starts MainActivity again.
        press(expired, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(AppData.getInstance().getIsRegistered());
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherReply702SignsOutAfterOk() throws Exception {
        TestSupport.registeredAs(TestSupport.RESIDENT);
        // Enrolled false makes the server answer with the UNLINKED text, another 702 reply, and
        // its positive button signs out.
        server.resident(TestSupport.RESIDENT).put("Enrolled", false);
        main = TestSupport.startApp();
        AlertDialog bookings = waitForDialog(EstateServer.UNLINKED);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(5).select();
        TestSupport.idle();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != bookings);

        press(waitForDialog(EstateServer.UNLINKED), DialogInterface.BUTTON_POSITIVE);
        assertFalse(AppData.getInstance().getIsRegistered());
    }

    @Test
    public void tickingANotificationPreferenceSendsTheNewTagList() throws Exception {
        SettingsFragment settings = registeredSettings();
        CheckedTextView promotions = settings.linNotificationPrefs.findViewWithTag("Promotions");
        assertTrue(promotions.isChecked());

        promotions.performClick();

        assertFalse(promotions.isChecked());
        // The server keeps the last tag list sent; it must be the ticked tags, comma-joined in
        // this order with Promotions gone: Enter,Exit,Bulk,Emergency,Newsletters.
        TestSupport.waitFor(() -> server.tags(TestSupport.RESIDENT).equals("Enter,Exit,Bulk,Emergency,Newsletters"));
    }

    /** Types the OTP into the sign-out dialog and presses Sign out; the PIN view submits five digits half a second later. */
    private static AlertDialog signOutWith(SettingsFragment settings, String otp) {
        settings.btnSettingsGetOTP.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((PinEntryView) shadowOf(dialog).getView()).setText(otp);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Advancing the looper's clock by 500 ms fires the PIN view's delayed submit; idle() alone
        // would not run a message posted for later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return dialog;
    }

    @Test
    public void signOutSendsTheOtpOnceAndClearsTheRegistrationOnlyOn200() throws Exception {
        SettingsFragment settings = registeredSettings("MobileAppRequireOTPonLogout", true);

        // "00000" is not the code the server sent, so sign-out is refused and the registration
        // stays on both the phone and the server.
        signOutWith(settings, "00000");
        waitForDialog("Sign out failed");
        assertTrue(AppData.getInstance().getIsRegistered());
        assertTrue(server.resident(TestSupport.RESIDENT).getBoolean("Enrolled"));

        AlertDialog signOut = signOutWith(settings, server.sendOtp(TestSupport.RESIDENT));
        TestSupport.waitFor(() -> !AppData.getInstance().getIsRegistered());
        assertFalse(server.resident(TestSupport.RESIDENT).getBoolean("Enrolled"));
        assertTrue(main.isFinishing());
        // settle waits until the request pool has no active task and an empty queue, so a second
        // sign-out request or a late error dialog would already have appeared before the check
        // below.
        TestSupport.settle();
        assertSame(signOut, ShadowAlertDialog.getLatestAlertDialog());  // no second request, no error after it
    }

    @Test
    public void unregisteredKeyLookupIsRefusedAndSaysSo() {
        SettingsFragment settings = openSettings(1);
        assertEquals(View.VISIBLE, settings.txtSettingsKey.getVisibility());
        assertEquals("Get OTP", settings.btnSettingsGetOTP.getText().toString());

        settings.txtSettingsKey.setText("oakridge");
        settings.txtSettingsCellphoneNumber.setText(TestSupport.NEW_RESIDENT);
        settings.btnSettingsGetOTP.performClick();
        waitForDialog("HTTP 403: Licence refused");
        assertTrue(settings.btnSettingsGetOTP.isEnabled());  // free for another try
        assertEquals("", AppData.getInstance().getBaseUrl());
        assertFalse(AppData.getInstance().getIsRegistered());
        assertNull(server.lastOtp(TestSupport.NEW_RESIDENT));
    }

    @Test
    public void switchResidenceListsTheLinkedResidences() throws Exception {
        // Even with ShowCustomerID false, the stand label is shown with A12, alongside the switch
        // button.
        SettingsFragment settings = registeredSettings("ShowCustomerID", false);
        assertEquals(View.VISIBLE, settings.btnSwitchStand.getVisibility());
        assertEquals(View.VISIBLE, settings.lblSettingsStand.getVisibility());
        assertEquals("A12", settings.lblSettingsStand.getText().toString());

        settings.btnSwitchStand.performClick();
        AlertDialog list = waitForDialog("Select residence");
        // The list's third row (index 2) is read through its adapter to confirm it is B07 before
        // it is clicked.
        TextView b07 = (TextView) list.getListView().getAdapter().getView(2, null, list.getListView());
        assertEquals("B07", b07.getText().toString());
        shadowOf(list).clickOnItem(2);

        assertEquals("B07", settings.lblSettingsStand.getText().toString());
        assertEquals("B07", AppData.getInstance().getCustomerIDOnly());
    }

    @Test
    public void passcodeSwitchAndLoggingToggle() throws Exception {
        SettingsFragment settings = registeredSettings("MobileAppPasscodeMandatory", true);
        assertEquals(View.VISIBLE, settings.layoutPasscode.getVisibility());

        settings.btnPasscodeSwitch.performClick();
        assertTrue(AppData.getInstance().getPasscodeSwitch());

        // A long press on the member name opens the Logging dialog; its neutral button turns
        // logging on and confirms with a toast.
        settings.lblSettingsMemberName.performLongClick();
        press(waitForDialog("Logging"), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(AppData.getInstance().getIsLoggingEnabled());
        assertEquals("Logging enabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationLineShowsWhereThePhoneIs() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-26.1);
        here.setLongitude(28.05);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        SettingsFragment settings = registeredSettings();

        // The line shows latitude, then longitude, joined by a comma and space as the doubles
        // print: -26.1 and 28.05.
        TestSupport.waitFor(() -> "-26.1, 28.05".contentEquals(settings.tvLocation.getText()));
        assertEquals(here, AccessControlApplication.getLocation());
    }
}
