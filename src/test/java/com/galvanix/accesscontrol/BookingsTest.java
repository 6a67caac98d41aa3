/*
 * Tests the Bookings tab under Robolectric. Each test registers the phone as a resident, starts
 * MainActivity and drives the tab's buttons, dialogs and pickers. It then checks what the test
 * server recorded for that resident and the SMS, share or support intents the app started. Most
 * tests read the resident's case count before an action and expect it to grow by the number of
 * bookings made, with the new cases appended from that index on.
 */
package com.galvanix.accesscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.fragments.BookingsFragment;
import com.galvanix.accesscontrol.modules.registration.SupportActivity;
import com.google.android.material.tabs.TabLayout;
import com.onegravity.contactpicker.contact.Contact;
import com.onegravity.contactpicker.core.ContactPickerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import standin.server.EstateServer;

@RunWith(RobolectricTestRunner.class)
public class BookingsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets the server from a fresh call.
     */
    private final EstateServer server = TestSupport.server();
    private MainActivity main;

    /** Starts the app as the resident on the Bookings tab (the first). */
    private void start(String number) {
        TestSupport.registeredAs(number);
        main = TestSupport.startApp();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
        TestSupport.idle();
    }

    /** The Bookings tab once the estate's settings and the bookings list have arrived. */
    private BookingsFragment listed() {
        start(TestSupport.RESIDENT);
        TestSupport.waitFor(() -> AppData.getInstance().getMobileAppInviteNumber());
        // The tab's fragment lives in tab_content, so this finds the Bookings fragment because
        // start selected tab 0.
        BookingsFragment shown = (BookingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.tab_content);
        // Waiting for an adapter lets the caller read list rows right away.
        TestSupport.waitFor(() -> shown.lstBookingsEvents.getAdapter() != null);
        return shown;
    }

    private static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String messageOf(AlertDialog dialog) {
        // The shadow returns a CharSequence that may be null, so String.valueOf gives its text or
        // "null" without throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void listShowsTheServersBookingsWithPinAndColour() {
        ListView list = listed().lstBookingsEvents;
        assertEquals(3, list.getAdapter().getCount());  // the App-Auth case is not a booking
        TextView[] pins = new TextView[3];
        for (int i = 0; i < 3; i++) {
            pins[i] = list.getAdapter().getView(i, null, list).findViewById(R.id.lblBookingsBookingPin);
        }
        // newest first: in 3 days (Open), today (Open), yesterday (Redeemed)
        assertEquals("66402", pins[0].getText().toString());
        assertEquals("73520", pins[1].getText().toString());
        assertEquals("19064", pins[2].getText().toString());
        // Row 0, an open booking, has a light-blue PIN background and row 2, the redeemed one, a
        // fixed green; both colours are read from the background GradientDrawable.
        int lightBlue = main.getResources().getColor(R.color.lightblue);
        assertEquals(lightBlue, ((GradientDrawable) pins[0].getBackground()).getColor().getDefaultColor());
        assertEquals(Color.argb(255, 70, 135, 70), ((GradientDrawable) pins[2].getBackground()).getColor().getDefaultColor());
        // The server keeps the redeemed case at index 1 while the list shows it last, so the list
        // is sorted rather than copied in server order.
        assertEquals("Redeemed", server.cases(TestSupport.RESIDENT).optJSONObject(1).optString("StatusCode"));

        list.performItemClick(null, 2, 0);  // a booking's actions: send its PIN again
        // The actions dialog is titled with that booking's name; its item 1 sends the PIN by SMS
        // to the booking's number.
        assertEquals("Bright Plumbing", String.valueOf(shadowOf(latestAlert()).getTitle()));
        shadowOf(latestAlert()).clickOnItem(1);
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("smsto:0825550112", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("19064"));
    }

    /**
     * Sets the date picker that is the latest dialog to today plus the given months and days, then
     * confirms it. Months are added first, so pickDate(1, 2) on 30 January of a non-leap year
     * gives 28 February, then 2 March.
     */
    private static void pickDate(int monthsAhead, int daysAhead) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.MONTH, monthsAhead);
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        // Calendar.MONTH is zero-based, as updateDate expects, so no adjustment is needed.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    @Test
    public void typedNumberBookingReachesTheServerAndTheSmsCarriesThePinMessage() {
        BookingsFragment f = listed();
        int before = server.cases(TestSupport.RESIDENT).length();
        f.btnBookingsAddEventEnterCellNumberViaList.performClick();
        // After the typed-number entry, the Visitors button opens the number dialog; the button's
        // type shows up as the Symptom pre-book-Visitors.
        f.btnBookingsVisitors.performClick();
        AlertDialog numberDialog = latestAlert();
        ((EditText) shadowOf(numberDialog).getView()).setText("0825550199");
        numberDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the share-PIN sheet gives the booking time to reach the server before the
        // cases are counted.
        TestSupport.waitFor(() -> main.getString(R.string.share_pin).equals(String.valueOf(shadowOf(latestAlert()).getTitle())));

        JSONArray cases = server.cases(TestSupport.RESIDENT);
        assertEquals(before + 1, cases.length());
        JSONObject booked = cases.optJSONObject(before);
        assertEquals("0825550199", booked.optString("Cellphone"));
        assertEquals("pre-book-Visitors", booked.optString("Symptom"));
        shadowOf(latestAlert()).clickOnItem(1);  // SMS
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:0825550199", sms.getDataString());
        // The PIN is the second dash-separated part of the CaseID: an ID such as 7-12345-9 splits
        // into 7, 12345 and 9.
        assertTrue(sms.getStringExtra("sms_body").contains("PIN is " + booked.optString("CaseID").split("-")[1]));
    }

    @Test
    public void aFutureDateBeyondAMonthIsRefused() {
        BookingsFragment f = listed();
        int before = server.cases(TestSupport.RESIDENT).length();
        f.btnBookingsAddFutureBookingViaContactList.performClick();
        pickDate(1, 2);
        AlertDialog refused = latestAlert();
        assertEquals(main.getString(R.string.specify_date_message), messageOf(refused));
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);  // asks again
        assertEquals(before, server.cases(TestSupport.RESIDENT).length());
    }

    /** Picks the contact in the system picker that the fragment opened, and waits for the PIN sheet. */
    private void bookContact(String name, String number) {
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // receiveResult delivers the picked contact to the activity as the answer to that pick
        // intent.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, TestSupport.pickedFromAddressBook(name, number));
        TestSupport.waitFor(() -> main.getString(R.string.share_pin).equals(String.valueOf(shadowOf(latestAlert()).getTitle())));
        // The sheet is dismissed so the next booking starts with no sheet open.
        latestAlert().dismiss();
    }

    /**
     * A future date picked for one contact booking must not carry over: the next booking through
     * the plain contact button is dated today.
     */
    @Test
    public void aContactBookingAfterAFutureBookingIsForNow() {
        // Granting contacts access first lets the contact buttons open the system picker; without
        // it the tab only asks for the permission, as the last group test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        BookingsFragment f = listed();
        int before = server.cases(TestSupport.RESIDENT).length();
        f.btnBookingsAddFutureBookingViaContactList.performClick();
        pickDate(0, 12);
        f.btnBookingsVisitors.performClick();
        bookContact("Future Guest", "0825550177");
        f.btnBookingsAddEventContactViaList.performClick();
        f.btnBookingsVisitors.performClick();
        bookContact("Guest Now", "0825550188");

        // Recomputed from now in the same way pickDate(0, 12) set it, so both name the same day.
        Calendar future = Calendar.getInstance();
        future.add(Calendar.DAY_OF_MONTH, 12);
        JSONArray cases = server.cases(TestSupport.RESIDENT);
        assertEquals(before + 2, cases.length());
        assertTrue(TestSupport.createdOn(cases.optJSONObject(before), future.getTime()));
        assertEquals("0825550188", cases.optJSONObject(before + 1).optString("Cellphone"));
        assertTrue(TestSupport.createdOn(cases.optJSONObject(before + 1), new Date()));
    }

    /**
     * Builds a contact-picker result of count contacts whose numbers repeat the index twice:
     * 0825550200, 0825550211, 0825550222. From index 10 on, the numbers grow to twelve digits.
     */
    private static Intent picked(int count) {
        ArrayList<Contact> contacts = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Contact contact = new Contact("Guest " + i);
            contact.addPhone(2, "08255502" + i + i);
            contacts.add(contact);
        }
        return new Intent().putExtra(ContactPickerActivity.RESULT_CONTACT_DATA, contacts);
    }

    /**
     * A group booking first shows the estate's disclaimer and a date picker and rejects a single
     * contact. It then books each of three contacts as its own case and shares one message;
     * afterwards the contact button is back to single bookings.
     */
    @Test
    public void groupBookingChecksTheCountThenSendsOneGroupMessage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        BookingsFragment f = listed();
        int before = server.cases(TestSupport.RESIDENT).length();
        f.btnBookingsAddEventEnterCellNumberViaList.performClick();  // looked at, then left for a group
        f.btnBookingsAddGroupBookingViaContactList.performClick();
        AlertDialog disclaimer = latestAlert();
        // The disclaimer shown is the text in the server's settings for the estate oakridge.
        assertEquals(server.settings("oakridge").optString("MobileAppGroupBookingsDisclaimer"), messageOf(disclaimer));
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        pickDate(0, 1);

        Intent pick = shadowOf(main).getNextStartedActivity();
        // Group bookings use the multi-contact picker activity rather than the system pick intent.
        assertEquals(ContactPickerActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, picked(1));
        TestSupport.idle();
        AlertDialog between = latestAlert();
        assertEquals("Please select between 2 and 10 contacts.", messageOf(between));
        // OK on the count warning opens the picker again, which is the next started activity read
        // below.
        between.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        pick = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, picked(3));
        Intent[] share = new Intent[1];
        // Polls until the share intent is started; the one-element array carries it out of the
        // lambda, which can only capture effectively final locals.
        TestSupport.waitFor(() -> (share[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(before + 3, server.cases(TestSupport.RESIDENT).length());
        // The started intent is a chooser; the message intent it wraps is in EXTRA_INTENT.
        Intent sent = share[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // The group message carries the PIN of the first case booked for the group.
        String pin = server.cases(TestSupport.RESIDENT).optJSONObject(before).optString("CaseID").split("-")[1];
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("group of 3 guests") && sent.getStringExtra(Intent.EXTRA_TEXT).contains(pin));

        // the next contact booking is a single one again
        f.btnBookingsAddEventContactViaList.performClick();
        f.btnBookingsVisitors.performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(main).getNextStartedActivity().getAction());
    }

    /**
     * When a group flow is left at the permission step, the tab asks for the contacts permission
     * after the date instead of opening a picker, and the later plain contact booking must not
     * still be a group one.
     */
    @Test
    public void aGroupBookingLeftAtTheContactsPermissionLeavesTheNextBookingSingle() {
        BookingsFragment f = listed();
        f.btnBookingsAddGroupBookingViaContactList.performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        pickDate(0, 1);  // no contacts permission yet: the tab asks for it and opens no picker
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        f.btnBookingsAddEventContactViaList.performClick();
        f.btnBookingsVisitors.performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void anExpiredAccountOffersSupportEmailAndSignsOutOnCancel() {
        start("0845550123");
        // Polls for the alert whose message is the server's EXPIRED text for this number, so any
        // earlier dialog does not satisfy the wait.
        TestSupport.waitFor(() -> latestAlert() != null && EstateServer.EXPIRED.equals(messageOf(latestAlert())));
        AlertDialog expired = latestAlert();
        // The positive button opens SupportActivity with a registration-request subject and the
        // number in the text, and leaves the phone registered.
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent support = shadowOf(main).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), support.getComponent().getClassName());
        assertTrue(support.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Registration request - " + EstateServer.EXPIRED));
        assertTrue(support.getStringExtra(Intent.EXTRA_TEXT).contains("0845550123"));
        assertTrue(AppData.getInstance().getIsRegistered());

        // The same dialog's negative button then signs the phone out and finishes MainActivity.
        expired.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertFalse(AppData.getInstance().getIsRegistered());
        assertTrue(main.isFinishing());
    }
}
