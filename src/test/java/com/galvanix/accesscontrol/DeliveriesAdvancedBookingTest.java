package com.galvanix.accesscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import java.util.ArrayList;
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
        TestSupport.waitFor(() -> AppData.getInstance().getMobileAppCollectionsDeliveries());
        return (BookingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.tab_content);
    }

    private static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the field and picks the list dialog's item. */
    private static void choose(Activity activity, int field, int item) {
        activity.findViewById(field).performClick();
        shadowOf(latestAlert()).clickOnItem(item);
        TestSupport.idle();
    }

    private int count() {
        return server.cases(TestSupport.RESIDENT).length();
    }

    @Test
    public void aDeliveryNeedsItsDetailsThenTheServerRecordsIt() {
        bookings().btnBookingsAddDeliveriesCollections.performClick();
        DeliveriesAndCollectionsActivity form = TestSupport.next(main, DeliveriesAndCollectionsActivity.class);
        int before = count();
        form.findViewById(R.id.done).performClick();
        assertEquals(form.getString(R.string.details_toast_message), ShadowToast.getTextOfLatestToast());

        choose(form, R.id.etTypeOfService, 0);
        ((EditText) form.findViewById(R.id.etCompanyName)).setText("Takealot");
        ((EditText) form.findViewById(R.id.etReferenceNumber)).setText("TK-889");
        form.findViewById(R.id.done).performClick();
        TestSupport.waitFor(() -> count() > before && "Booked".equals(String.valueOf(shadowOf(latestAlert()).getTitle())));

        JSONObject recorded = server.cases(TestSupport.RESIDENT).optJSONObject(before);
        assertEquals("pre-book-CollectionsDeliveries", recorded.optString("Symptom"));
        assertEquals("Delivery - Takealot (TK-889)", recorded.optString("Comments"));
        String shown = String.valueOf(shadowOf(latestAlert()).getMessage());
        assertTrue(shown, shown.endsWith("Give the driver PIN " + recorded.optString("CaseID").split("-")[1] + " for the gate."));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(form.isFinishing());
    }

    private AdvancedBookingActivity advanced(int deliveryMethod, int visitor) {
        bookings().btnBookingsAdvanced.performClick();
        AdvancedBookingActivity booking = TestSupport.next(main, AdvancedBookingActivity.class);
        choose(booking, R.id.etAdvancedBookingVisitorType, 0);                  // Visitor
        choose(booking, R.id.etAdvancedBookingDeliveryMethod, deliveryMethod);
        choose(booking, R.id.etAdvancedBookingVisitor, visitor);
        booking.findViewById(R.id.done).performClick();
        return booking;
    }

    private static Intent started(Activity activity) {
        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The message's PIN is one the server gave a booking. */
    private void assertPinOnServer(String message) {
        Matcher pin = Pattern.compile("PIN is (\\d+)").matcher(message);
        assertTrue(message, pin.find());
        assertTrue(server.cases(TestSupport.RESIDENT).toString().contains("-" + pin.group(1) + "-"));
    }

    @Test
    public void anAdvancedBookingBySmsCarriesTheServersPinMessage() {
        AdvancedBookingActivity booking = advanced(1, 1);  // SMS, Enter Number
        AlertDialog numberDialog = latestAlert();
        ((EditText) shadowOf(numberDialog).getView()).setText("0825550177");
        numberDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent sms = started(booking);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:0825550177", sms.getDataString());
        assertPinOnServer(sms.getStringExtra("sms_body"));
        assertTrue(booking.isFinishing());
    }

    @Test
    public void anAdvancedBookingByEmailCarriesTheServersPinMessage() {
        AdvancedBookingActivity booking = advanced(2, 3);  // Email, Enter Email
        AlertDialog emailDialog = latestAlert();
        ((EditText) emailDialog.findViewById(R.id.etEmailAddress)).setText("guest@example.com");
        emailDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent email = started(booking).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:guest@example.com", email.getDataString());
        assertPinOnServer(email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anAdvancedGroupBookingSharesOneMessageThenListsTheBookings() {
        AdvancedBookingActivity booking = advanced(1, 2);  // SMS, Group Booking
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();  // disclaimer
        TestSupport.idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();  // today
        TestSupport.idle();
        ArrayList<Contact> guests = new ArrayList<>();
        for (String number : new String[]{"0825550301", "0825550302"}) {
            guests.add(new Contact("Guest " + number));
            guests.get(guests.size() - 1).addPhone(2, number);
        }
        Intent pick = shadowOf(booking).getNextStartedActivity();
        shadowOf(booking).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(ContactPickerActivity.RESULT_CONTACT_DATA, guests));

        assertPinOnServer(started(booking).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        TestSupport.waitFor(() -> booking.lstBookingsEvents.getAdapter() != null);
        assertEquals(5, booking.lstBookingsEvents.getAdapter().getCount());  // 3 listed + 2 guests
    }
}
