/*
 * Robolectric tests that take a new resident's number from the main screen through
 * RegistrationActivity and VerificationActivity, against the estate server that TestSupport
 * provides. registration opens the registration screen with a typed number, and next presses Next
 * and collects the alerts that this adds. toVerification then calls enrollDeviceForOTP and
 * confirms the OTP alert, and typeOtp enters a code and lets its delayed submit run. Without
 * TestSupport.behindLicence both lookups come back refused. With it, the code the server issued
 * leads to a registered AppData. The AppData singleton and Robolectric's list of shown dialogs are
 * read globally, so helpers count dialogs already shown before they act.
 */
package com.galvanix.accesscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.controls.registration.RegistrationActivity;
import com.galvanix.accesscontrol.controls.registration.VerificationActivity;
import com.google.android.material.tabs.TabLayout;
import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import me.philio.pinentry.PinEntryView;
import standin.server.EstateServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * The server's issued OTP and resident record are both looked up by this number.
     */
    private static final String NUMBER = TestSupport.NEW_RESIDENT;

    private static RegistrationActivity registration(MainActivity main, String typed) {
        // The phone field is set directly rather than typed, so an empty string here leaves the
        // field empty.
        RegistrationActivity reg = TestSupport.next(main, RegistrationActivity.class);
        ((EditText) reg.findViewById(R.id.et_phone_number)).setText(typed);
        return reg;
    }

    /** Presses Next and returns the two alerts its lookups show (each refused lookup shows one). */
    private static List<String> next(RegistrationActivity reg) {
        // ShadowDialog keeps every dialog shown during the test, so only alerts past this count
        // belong to this press.
        int before = errors().size();
        reg.findViewById(R.id.btn_action_bar_next).performClick();
        // Two new alerts, one per refused lookup, mark the end of Next's work; idling afterwards
        // lets queued UI work settle before the slice is taken.
        TestSupport.waitFor(() -> errors().size() >= before + 2);
        TestSupport.idle();
        // errors() builds a fresh list on each call, so this slice is of that snapshot; with one
        // earlier alert and two new ones it holds indices 1 and 2.
        return errors().subList(before, errors().size());
    }

    private static List<String> errors() {
        // ProgressDialog extends AlertDialog, so it is excluded or a spinner would count as an
        // alert; String.valueOf turns a missing message into "null".
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && !(d instanceof ProgressDialog))
                .map(d -> String.valueOf(shadowOf((AlertDialog) d).getMessage())).collect(Collectors.toList());
    }

    /** Types the OTP; five digits submit it after half a second. */
    private static void typeOtp(VerificationActivity ver, String otp) {
        ((PinEntryView) ver.findViewById(R.id.et_otp)).setText(otp);
        // Advancing the main looper by exactly the delay runs the submit that a five-digit entry
        // schedules.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Next, the refused lookups, then what a granted lookup continues with: enrolment for an OTP. */
    private static VerificationActivity toVerification(EstateServer server, RegistrationActivity reg) {
        // The refused lookups run first so the registration screen is in the state a real Next
        // leaves behind.
        next(reg);
        // Called directly because no lookup is granted in these tests; this is the step a granted
        // lookup would take.
        reg.enrollDeviceForOTP();
        // Both conditions are needed: the server must hold an OTP for the number and the latest
        // alert must be the one titled "OTP" before its button is pressed.
        TestSupport.waitFor(() -> server.lastOtp(NUMBER) != null && "OTP".equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Pressing the alert's positive button starts the verification screen, which is fetched
        // from the registration activity's started intents.
        return TestSupport.next(reg, VerificationActivity.class);
    }

    @Test
    public void aTypedNumberMeetsTheRefusedLicenceLookup() {
        EstateServer server = TestSupport.server();
        MainActivity main = TestSupport.startApp();
        RegistrationActivity reg = registration(main, NUMBER);

        // The alternate lookup and then the contract lookup are each refused, once.
        List<String> refusals = next(reg);
        assertEquals(2, refusals.size());
        // Each refusal's message starts with the HTTP status; the message itself is passed as the
        // failure text.
        assertTrue(refusals.get(0), refusals.get(0).startsWith("HTTP 403"));
        assertTrue(refusals.get(1), refusals.get(1).startsWith("HTTP 403"));
        // getNextStartedActivity may be null; String.valueOf then yields "null", which also fails
        // the contains check.
        assertFalse(String.valueOf(shadowOf(reg).getNextStartedActivity()).contains("VerificationActivity"));
        // A refused lookup leaves the base URL unset, so no estate server is chosen.
        assertEquals("", AppData.getInstance().getBaseUrl());
        // No OTP is issued when both lookups are refused.
        assertNull(server.lastOtp(NUMBER));
    }

    @Test
    public void theRightOtpRegistersAndMainActivityShowsTheMembersTabs() throws Exception {
        EstateServer server = TestSupport.server();
        // Unlike the first test, the lookups here are granted.
        TestSupport.behindLicence();
        MainActivity main = TestSupport.startApp();
        RegistrationActivity reg = registration(main, NUMBER);
        VerificationActivity ver = toVerification(server, reg);

        typeOtp(ver, server.lastOtp(NUMBER));
        // The registered flag is set before the success alert is confirmed.
        TestSupport.waitFor(() -> AppData.getInstance().getIsRegistered());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Confirming the success alert finishes verification with RESULT_OK.
        assertTrue(ver.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ver).getResultCode());

        // Results are passed up by hand, from verification to registration and then from
        // registration to the main screen, since each shadow only records its own result.
        shadowOf(reg).receiveResult(ver.getIntent(), Activity.RESULT_OK, shadowOf(ver).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        shadowOf(main).receiveResult(reg.getIntent(), Activity.RESULT_OK, shadowOf(reg).getResultIntent());
        TabLayout tabs = main.findViewById(R.id.tabs);
        // The tabs are rebuilt after the result, so the check waits for more than one tab.
        TestSupport.waitFor(() -> tabs.getTabCount() > 1);
        assertEquals("Bookings", tabs.getTabAt(0).getText().toString());

        AppData data = AppData.getInstance();
        // AppData's member details must match the server's resident record, and the server marks
        // the resident enrolled.
        assertEquals(NUMBER, data.getMemberNumber());
        assertEquals(server.resident(NUMBER).getString("ContactName"), data.getMemberName());
        assertEquals(server.resident(NUMBER).getString("CustomerAddress"), data.getCustomerAddress());
        assertTrue(server.resident(NUMBER).getBoolean("Enrolled"));
    }

    @Test
    public void theRightOtpRegistersWhenTheMainScreenIsGone() throws Exception {
        EstateServer server = TestSupport.server();
        TestSupport.behindLicence();
        MainActivity main = TestSupport.startApp();
        VerificationActivity ver = toVerification(server, registration(main, NUMBER));
        ((AccessControlApplication) main.getApplication()).setMainActivity(null);  // the system closed it meanwhile

        // With the application holding no main activity, registration must still complete and show
        // the registered title.
        typeOtp(ver, server.lastOtp(NUMBER));
        TestSupport.waitFor(() -> ver.getString(R.string.registered_string).equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertTrue(AppData.getInstance().getIsRegistered());
        assertEquals(NUMBER, AppData.getInstance().getMemberNumber());
    }

    @Test
    public void aWrongOtpShowsTheServersMessage() throws Exception {
        EstateServer server = TestSupport.server();
        TestSupport.behindLicence();
        VerificationActivity ver = toVerification(server, registration(TestSupport.startApp(), NUMBER));
        // Chooses a five-digit code that differs from the issued one: "22222" if the server issued
        // "11111", otherwise "11111".
        String wrong = server.lastOtp(NUMBER).equals("11111") ? "22222" : "11111";

        typeOtp(ver, wrong);
        TestSupport.waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .startsWith("The OTP is incorrect"));
        assertFalse(AppData.getInstance().getIsRegistered());
        // optBoolean gives false when the server never wrote Enrolled.
        assertFalse(server.resident(NUMBER).optBoolean("Enrolled"));
    }

    @Test
    public void nextStaysDisabledForAnEmptyOrShortNumber() {
        TestSupport.server();
        RegistrationActivity reg = registration(TestSupport.startApp(), "");
        EditText number = reg.findViewById(R.id.et_phone_number);
        // An empty number keeps Next disabled.
        assertFalse(reg.findViewById(R.id.btn_action_bar_next).isEnabled());
        // Nine digits are too short under the default dial code, which behaves like ZA here.
        number.setText("082123456");
        assertFalse(reg.findViewById(R.id.btn_action_bar_next).isEnabled());
        // The same digits make a whole number under another dial code, and back again.
        CountryCodePicker country = reg.findViewById(R.id.ccp);
        // Under GB the same nine digits count as a whole number, so Next turns on; switching back
        // to ZA turns it off again.
        country.setCountryForNameCode("GB");
        assertTrue(reg.findViewById(R.id.btn_action_bar_next).isEnabled());
        country.setCountryForNameCode("ZA");
        assertFalse(reg.findViewById(R.id.btn_action_bar_next).isEnabled());
        // Ten digits are a whole ZA number.
        number.setText("0821234567");
        assertTrue(reg.findViewById(R.id.btn_action_bar_next).isEnabled());
        number.setText("");
        assertFalse(reg.findViewById(R.id.btn_action_bar_next).isEnabled());
    }

    @Test
    public void supportEmailFromRegistrationHasItsSubject() {
        TestSupport.server();
        RegistrationActivity reg = registration(TestSupport.startApp(), NUMBER);
        // The support button opens an androidx AlertDialog, hence the different cast from the
        // other dialogs.
        reg.findViewById(R.id.button_support).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        Intent chooser = shadowOf(reg).getNextStartedActivity();
        // The started intent is a chooser whose EXTRA_INTENT holds the mail intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Access Control - Registration request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body carries the typed number.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(NUMBER));
    }
}
