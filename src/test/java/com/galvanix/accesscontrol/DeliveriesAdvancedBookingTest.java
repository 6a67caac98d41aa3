/*
 * Tests the two forms opened from the Bookings tab, the delivery-and-collection form and the
 * advanced booking form, under Robolectric. Each test registers the resident, opens a form through
 * a tab button and works its list dialogs, date pickers and contact pickers. It then checks the
 * case the test server recorded and the SMS, e-mail, chat or share intent the form started,
 * matching the PIN in the message against the recorded case.
 */
package com.galvanix.accesscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.controls.booking.AdvancedBookingActivity;
import com.galvanix.accesscontrol.controls.booking.DeliveriesAndCollectionsActivity;
import com.galvanix.accesscontrol.fragments.BookingsFragment;
import com.onegravity.contactpicker.contact.Contact;
import com.onegravity.contactpicker.core.ContactPickerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.EstateServer;

@RunWith(RobolectricTestRunner.class)
public class DeliveriesAdvancedBookingTest {
    private final EstateServer server = TestSupport.server();
    private MainActivity main;

    /** The Bookings tab once the estate's settings have arrived. */
    private BookingsFragment bookings() {
        TestSupport.registeredAs(TestSupport.RESIDENT);
        main = TestSupport.startApp();
        // Polls until AppData's collections-and-deliveries flag is true; no tab is selected, so
        // the lookup relies on Bookings being the tab shown at start.
        TestSupport.waitFor(() -> AppData.getInstance().getMobileAppCollectionsDeliveries());
        return (BookingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.tab_content);
    }

    private static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the field and picks the list dialog's item. */
    private static void choose(Activity activity, int field, int item) {
        activity.findViewById(field).performClick();
        // item is the zero-based row of the list dialog that the tap opened.
        shadowOf(latestAlert()).clickOnItem(item);
        TestSupport.idle();
    }

    /**
     * Tests read this before an action and compare after, so a new case shows as the count growing
     * by one.
     */
    private int count() {
        return server.cases(TestSupport.RESIDENT).length();
    }

    @Test
    public void aDeliveryNeedsItsDetailsThenTheServerRecordsIt() {
        bookings().btnBookingsAddDeliveriesCollections.performClick();
        DeliveriesAndCollectionsActivity form = TestSupport.next(main, DeliveriesAndCollectionsActivity.class);
        int before = count();
        form.findViewById(R.id.done).performClick();
        // Tapping done with nothing filled shows the details toast instead of booking.
        assertEquals(form.getString(R.string.details_toast_message), ShadowToast.getTextOfLatestToast());

        // The end date moved ahead, then back to an earlier day that is still to come.
        pickIn(form, R.id.etScheduleEndDate, 10);
        Calendar end = pickIn(form, R.id.etScheduleEndDate, 7);
        // The field shows the picked day in the default locale's date format, so the expected text
        // is formatted the same way.
        assertEquals(DateFormat.getDateInstance().format(end.getTime()), ((EditText) form.findViewById(R.id.etScheduleEndDate)).getText().toString());

        // Row 0 of the service types gives the Delivery prefix of the recorded Comments, which are
        // built as type - company (reference).
        choose(form, R.id.etTypeOfService, 0);
        // The company field offers the known names and is still a text field.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) form.findViewById(R.id.etCompanyName)).getInputType() & InputType.TYPE_MASK_CLASS);
        ((EditText) form.findViewById(R.id.etCompanyName)).setText("Takealot");
        ((EditText) form.findViewById(R.id.etReferenceNumber)).setText("TK-889");
        form.findViewById(R.id.done).performClick();
        // Waits for both the new case and the Booked alert before reading either.
        TestSupport.waitFor(() -> count() > before && "Booked".equals(String.valueOf(shadowOf(latestAlert()).getTitle())));

        JSONObject recorded = server.cases(TestSupport.RESIDENT).optJSONObject(before);
        assertEquals("pre-book-CollectionsDeliveries", recorded.optString("Symptom"));
        assertEquals("Delivery - Takealot (TK-889)", recorded.optString("Comments"));
        String shown = String.valueOf(shadowOf(latestAlert()).getMessage());
        assertTrue(shown, shown.endsWith("Give the driver PIN " + recorded.optString("CaseID").split("-")[1] + " for the gate."));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // OK on the Booked alert closes the form.
        assertTrue(form.isFinishing());
    }

    /** Opens the field's date picker and sets the day that many days ahead; returns that day. */
    private static Calendar pickIn(Activity form, int field, int daysAhead) {
        // Calendar.add rolls over month ends: 7 days ahead of 28 April is 5 May.
        form.findViewById(field).performClick();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        return day;
    }

    private AdvancedBookingActivity advancedForm() {
        bookings().btnBookingsAdvanced.performClick();
        return TestSupport.next(main, AdvancedBookingActivity.class);
    }

    /**
     * Picks visitor type, delivery method and visitor by row index, in that order, then taps done;
     * the callers note what each row triple means, e.g. (1, 1, 1) for pedestrian, SMS and typed
     * number.
     */
    private static AdvancedBookingActivity advanced(AdvancedBookingActivity booking, int visitorType, int deliveryMethod, int visitor) {
        choose(booking, R.id.etAdvancedBookingVisitorType, visitorType);
        choose(booking, R.id.etAdvancedBookingDeliveryMethod, deliveryMethod);
        choose(booking, R.id.etAdvancedBookingVisitor, visitor);
        booking.findViewById(R.id.done).performClick();
        return booking;
    }

    private static Intent started(Activity activity) {
        Intent[] started = new Intent[1];
        // Polls until the activity has started something and returns it; the array carries it out
        // of the lambda.
        TestSupport.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The message's PIN is one the server gave a booking. */
    private void assertPinOnServer(String message) {
        // Takes the digits after "PIN is" and looks for them between dashes in the server's cases,
        // as a CaseID holds them, so digits that occur only inside a longer number do not match.
        Matcher pin = Pattern.compile("PIN is (\\d+)").matcher(message);
        assertTrue(message, pin.find());
        assertTrue(server.cases(TestSupport.RESIDENT).toString().contains("-" + pin.group(1) + "-"));
    }

    /** The one case booked since before: on that day, and the sent message carries its PIN. */
    private JSONObject bookedOnce(int before, Date day, String message) {
        TestSupport.settle();
        // Requires exactly one new case, dated on day, whose PIN the sent message carries.
        assertEquals(before + 1, count());
        JSONObject booked = server.cases(TestSupport.RESIDENT).optJSONObject(before);
        assertTrue(TestSupport.createdOn(booked, day));
        assertTrue(message, message.contains("PIN is " + booked.optString("CaseID").split("-")[1]));
        return booked;
    }

    @Test
    public void anAdvancedBookingBySmsBooksTheTypedNumberOnceOnTheChosenDay() {
        AdvancedBookingActivity booking = advancedForm();
        // The date is picked six days ahead before the count is taken, and bookedOnce later
        // expects the case to carry that date.
        Calendar day = pickIn(booking, R.id.etAdvancedBookingDate, 6);
        int before = count();
        advanced(booking, 1, 1, 1);  // Pedestrian, SMS, Enter Number
        AlertDialog numberDialog = latestAlert();
        ((EditText) shadowOf(numberDialog).getView()).setText("0825550177");
        // Confirming the number books it and starts the SMS intent, which started polls for.
        numberDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent sms = started(booking);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:0825550177", sms.getDataString());
        assertEquals("pre-book-Pedestrians", bookedOnce(before, day.getTime(), sms.getStringExtra("sms_body")).optString("Symptom"));
        // The form finishes once the SMS intent is started.
        assertTrue(booking.isFinishing());
    }

    @Test
    public void anAddressBookBookingIsForTheDateShown() {
        AdvancedBookingActivity booking = advanced(advancedForm(), 0, 0, 0);  // Visitor, WhatsApp, Address Book
        int before = count();
        Intent pick = shadowOf(booking).getNextStartedActivity();
        // Returns a picked address-book contact to the form as the result of the pick intent.
        shadowOf(booking).receiveResult(pick, Activity.RESULT_OK, TestSupport.pickedFromAddressBook("Thandi Mokoena", "0825550166"));

        Intent whatsApp = started(booking);
        assertEquals("com.whatsapp", whatsApp.getPackage());
        // The chat app's intent carries the message in the text query parameter of its URI; with
        // no date picked, the case is dated today.
        JSONObject booked = bookedOnce(before, new Date(), whatsApp.getData().getQueryParameter("text"));
        assertEquals("0825550166", booked.optString("Cellphone"));
    }

    @Test
    public void anAdvancedBookingByEmailCarriesTheServersPinMessage() {
        AdvancedBookingActivity booking = advanced(advancedForm(), 0, 2, 3);  // Email, Enter Email
        AlertDialog emailDialog = latestAlert();
        ((EditText) emailDialog.findViewById(R.id.etEmailAddress)).setText("guest@example.com");
        emailDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The started intent is a chooser that wraps the mailto intent in EXTRA_INTENT.
        Intent email = started(booking).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:guest@example.com", email.getDataString());
        assertPinOnServer(email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anAdvancedGroupBookingSharesOneMessageThenListsTheBookings() {
        AdvancedBookingActivity booking = advanced(advancedForm(), 0, 1, 2);  // SMS, Group Booking
        // Group bookings first show a disclaimer, then a date picker.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();  // disclaimer
        TestSupport.idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Confirming the picker untouched keeps its preset day, which is today.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();  // today
        TestSupport.idle();
        ArrayList<Contact> guests = new ArrayList<>();
        for (String number : new String[]{"0825550301", "0825550302"}) {
            guests.add(new Contact("Guest " + number));
            guests.get(guests.size() - 1).addPhone(2, number);
        }
        Intent pick = shadowOf(booking).getNextStartedActivity();
        shadowOf(booking).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(ContactPickerActivity.RESULT_CONTACT_DATA, guests));

        // The shared message's PIN must belong to one of the server's cases; which guest's case
        // supplies it is not checked.
        assertPinOnServer(started(booking).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        TestSupport.waitFor(() -> booking.lstBookingsEvents.getAdapter() != null);
        assertEquals(5, booking.lstBookingsEvents.getAdapter().getCount());  // 3 listed + 2 guests
    }
}
