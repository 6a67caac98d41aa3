/*
 * Robolectric tests of the Panic tab for a resident whose phone has a GPS fix at a known point
 * with 12 m accuracy. openPanic starts the app, waits until the estate settings have loaded,
 * selects the tab and lets it settle. press sends a down/up touch pair to the button's parent, and
 * awaitCase waits until the server's last case has the given symptom and an alert dialog is
 * showing. The tests cover a panic case with location and audio recording, a medical call, and the
 * paywall shown while the estate's IsSOS is false, including a feature request that leaves it
 * unpaid.
 */
package com.galvanix.accesscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.openitemsdk.ivr.RecordingService;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import standin.server.EstateServer;

/** Issue 9: the panic button, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PanicTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private EstateServer server;
    private MainActivity main;

    @Before
    public void resident() {
        server = TestSupport.server();
        TestSupport.registeredAs(TestSupport.RESIDENT);
        // The phone has a GPS fix; the resident allowed location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix is set as GPS's last known location, timestamped now; its accuracy of 12 later
        // appears as 'Location accurate to 12 m.'.
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-26.1052);
        fix.setLongitude(28.056);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Starts the app and opens the Panic tab once the estate's settings are in. */
    private View openPanic() {
        main = TestSupport.startApp();
        // The medical number is empty until the estate settings arrive, so a non-empty value shows
        // they have loaded.
        TestSupport.waitFor(() -> !AppData.getInstance().getMobileAppSOSMedicalNumber().isEmpty());
        selectTab(R.string.main_tab_panic);
        TestSupport.settle(); // the tab's own feature check, as a resident reads the screen first
        return main.getSupportFragmentManager().findFragmentById(R.id.tab_content).getView();
    }

    private void selectTab(int title) {
        TabLayout tabs = main.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Matches the tab by its localized title; if none matches, nothing is selected.
            if (main.getString(title).contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        TestSupport.idle();
    }

    /** A finger on the middle of the button, where its word lies over it. */
    private static void press(View button) {
        // The events go to the parent in its coordinates, so its hit-testing picks whichever child
        // lies on top at the centre, as a real touch would.
        View under = (View) button.getParent();
        float x = button.getX() + button.getWidth() / 2f, y = button.getY() + button.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        under.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The 100 ms hold runs the main looper between down and up, so work posted on press runs
        // before release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        under.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    private JSONObject awaitCase(String symptom) throws Exception {
        // The case array is fetched once, and its last entry is checked again on each poll.
        JSONArray cases = server.cases(TestSupport.RESIDENT);
        TestSupport.waitFor(() -> symptom.equals(cases.optJSONObject(cases.length() - 1).optString("Symptom"))
                && ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Lets work that follows the dialog finish before the case is read.
        TestSupport.settle();
        return cases.getJSONObject(cases.length() - 1);
    }

    @Test
    public void panicSendsTheCaseWithTheLocationShowsTheReplyAndRecords() throws Exception {
        // With IsSOS on, the paywall is hidden and the buttons are active.
        server.settings("oakridge").put("IsSOS", true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The system binds the recording service (a bound service it runs for the app).
        RecordingService recorder = Robolectric.setupService(RecordingService.class);
        // Binding the RecordingService component now returns this instance's binder, so the test
        // can read the file it records to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecordingService.class), recorder.onBind(null));
        View panic = openPanic();
        assertEquals("Location accurate to 12 m.", ((TextView) panic.findViewById(R.id.tv_accuracy)).getText().toString());
        assertEquals(View.GONE, panic.findViewById(R.id.rel_paywall_panic).getVisibility());

        // A phone set to a locale that writes decimals with a comma.
        Locale.setDefault(Locale.GERMANY);
        press(panic.findViewById(R.id.btnPanicButtonPanic));
        JSONObject sent = awaitCase("panic");
        // Under the comma-decimal locale the coordinates still reach the server as numbers,
        // checked to within 1e-6.
        assertEquals(-26.1052, sent.getDouble("Latitude"), 1e-6);
        assertEquals(28.056, sent.getDouble("Longitude"), 1e-6);
        String reference = sent.getString("CaseID");
        // The dialog quotes the case ID with each '-' shown as ':', e.g. an ID 'A-1' appears as
        // 'A:1'.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Security was notified at \"" + reference.replace('-', ':')));

        // Recording, named by the case; stopped and offered for sharing.
        assertEquals(View.VISIBLE, panic.findViewById(R.id.rel_recording_container).getVisibility());
        // The recording file is named after the case ID with an '.amr' extension.
        assertEquals(reference + ".amr", recorder.audiofile.getName());
        // Gives the file content before it is shared.
        Files.write(recorder.audiofile.toPath(), new byte[]{1, 2, 3});
        // Drains activities already started, so the next one seen comes from stopping the
        // recording.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        panic.findViewById(R.id.tv_recording_stop).performClick();
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The started intent wraps the share intent in its EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri recording = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The recording is shared through a content URI under a folder named for the estate.
        assertEquals("content", recording.getScheme());
        assertTrue(recording.getPath().endsWith("/Oakridge Estate/sharing/" + reference + ".amr"));
        // Stopping hides the recording panel again.
        assertEquals(View.INVISIBLE, panic.findViewById(R.id.rel_recording_container).getVisibility());
    }

    @Test
    public void medicalDialsTheMedicalNumber() throws Exception {
        server.settings("oakridge").put("IsSOS", true);
        View panic = openPanic();
        // Pressing Medical records a 'panic-medical' case and then dials the estate's medical
        // number; ACTION_DIAL only fills in the dialer.
        press(panic.findViewById(R.id.btnPanicButtonMedical));
        awaitCase("panic-medical");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0110000912", dial.getDataString());
    }

    @Test
    public void unpaidSosShowsThePaywallTheRequestLeavesItUnpaidAndEnablingRemovesIt() throws Exception {
        // IsSOS is not turned on here, so the paywall shows the server's SOSAdvancedFeatureMessage
        // and both buttons are disabled.
        View panic = openPanic();
        assertEquals(View.VISIBLE, panic.findViewById(R.id.rel_paywall_panic).getVisibility());
        assertEquals(server.settings("oakridge").getString("SOSAdvancedFeatureMessage"),
                ((TextView) panic.findViewById(R.id.tv_paywall_panic)).getText().toString());
        assertFalse(panic.findViewById(R.id.btnPanicButtonPanic).isEnabled());
        assertFalse(panic.findViewById(R.id.btnPanicButtonMedical).isEnabled());

        // Buy asks for confirmation; the positive button sends one feature request and a 'Feature
        // enabled' dialog follows, yet IsSOS stays false and the paywall remains.
        panic.findViewById(R.id.tv_paywall_buy).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "Feature enabled".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertEquals(1, server.featureRequests().length());
        assertFalse(server.settings("oakridge").getBoolean("IsSOS"));
        assertEquals(View.VISIBLE, panic.findViewById(R.id.rel_paywall_panic).getVisibility());
        assertFalse(panic.findViewById(R.id.btnPanicButtonPanic).isEnabled());

        // The estate office enables it; the resident comes back to the tab.
        server.settings("oakridge").put("IsSOS", true);
        // Leaving for Remotes and coming back shows the Panic tab again; the wait then checks that
        // the app has picked up IsSOS.
        selectTab(R.string.main_tab_remotes);
        selectTab(R.string.main_tab_panic);
        TestSupport.waitFor(() -> AppData.getInstance().getIsSOS());
        // The tab's view is looked up again because switching tabs may replace it.
        panic = main.getSupportFragmentManager().findFragmentById(R.id.tab_content).getView();
        assertEquals(View.GONE, panic.findViewById(R.id.rel_paywall_panic).getVisibility());
        assertTrue(panic.findViewById(R.id.btnPanicButtonPanic).isEnabled());
    }
}
