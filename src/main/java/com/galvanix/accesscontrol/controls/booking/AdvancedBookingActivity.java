/*
 * Runs a form for booking visitors ahead of time and sends each visitor an access message. Four
 * fields (date, visitor source, visitor type and delivery method) are filled only through pickers,
 * and each choice is saved in preferences so the form reopens with it. Done dispatches on the
 * visitor source: a contact, a typed number or a typed or picked email. For a single visitor, the
 * result is put into a one-element bookingList and passed to doDeliveryMethod. That first delivery
 * call asks the server for a PIN message; the reply is stored in serverMessage and serverNumber,
 * and doDeliveryMethod runs again, this time sending through WhatsApp, SMS, email or the share
 * sheet. Group booking uses its own date picker and a multi-select contact picker, hands valid
 * numbers to MainActivity, and then lists pre-book cases from the server.
 */
package com.galvanix.accesscontrol.controls.booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.onegravity.contactpicker.contact.Contact;
import com.onegravity.contactpicker.contact.ContactDescription;
import com.onegravity.contactpicker.contact.ContactSortOrder;
import com.onegravity.contactpicker.core.ContactPickerActivity;
import com.onegravity.contactpicker.picture.ContactPictureType;
import com.galvanix.accesscontrol.AccessControlApplication;
import com.galvanix.accesscontrol.MainActivity;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.openitemsdk.config.AppPreferences;
import com.galvanix.openitemsdk.helpers.DialogHelper;
import com.galvanix.openitemsdk.helpers.ExceptionHelper;
import com.galvanix.openitemsdk.helpers.JSONHelper;
import com.galvanix.openitemsdk.helpers.PermissionHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;
import com.galvanix.openitemsdk.helpers.http.HttpRequestAsyncTask;
import com.galvanix.openitemsdk.helpers.http.HttpResponseResult;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen holding the booking form and its quick-booking list. Several steps keep state in the
 * AppData singleton (selected person, phone number, case date, quick booking), so other screens
 * see the last values written here.
 */
public class AdvancedBookingActivity extends AppCompatActivity {
    /**
     * Bound with findViewById rather than ButterKnife; it stays empty until fetchQuickBookings
     * installs an adapter after a group booking.
     */
    public ListView lstBookingsEvents;

    private static final String TAG = AdvancedBookingActivity.class.getSimpleName();
    /**
     * When true, each pre-book row received is added 31 times in total: once normally plus 30
     * copies.
     */
    private static boolean DBG_ROW = false;  // debug mode for creating multiple entries
    /**
     * The visitorTypeList strings are matched literally by doVisitorOrContractorBinding, so
     * renaming one here without changing its case label stops that type from mapping to a
     * quick-booking button.
     */
    String[] visitorTypeList = {"Visitor", "Pedestrian", "Contractor"};
    /**
     * Matched literally by the switch in doDeliveryMethod; a renamed entry can still be picked but
     * would do nothing on Done.
     */
    String[] deliveryMethodList = {"WhatsApp", "SMS", "Email", "Sharing"};
    /**
     * Matched literally by doAdvancedBooking; onCreate may remove "Group Booking" from this array,
     * so it is reassigned rather than final.
     */
    String[] visitorList = {"Address Book", "Enter Number", "Group Booking", "Enter Email", "Select Email"};
    /**
     * Created fresh by each doServiceCallForMessage call; the send branches dismiss it once the
     * server message has arrived.
     */
    ProgressDialog dialog;
    /**
     * Each single-visitor path replaces this with a new one-element list, and the delivery methods
     * always read element 0.
     */
    List<AdvancedBooking> bookingList;

    @BindString(R.string.Network_Result_Error_Message)
    String errorMsg;
    @BindString(R.string.Network_Result_Error_Title)
    String errorTitle;

    @BindView(R.id.title)
    TextView header;

    /**
     * The text shows the date in the default locale's format, while the tag holds the Date itself;
     * other methods read the tag so they do not have to parse the text.
     */
    @BindView(R.id.etAdvancedBookingDate)
    EditText bookingDate;

    @BindView(R.id.etAdvancedBookingVisitorType)
    EditText bookingVisitorType;

    @BindView(R.id.etAdvancedBookingDeliveryMethod)
    EditText bookingDeliveryMethod;

    @BindView(R.id.etAdvancedBookingVisitor)
    EditText bookingVisitor;

    @BindView(R.id.cancel)
    Button cancelButton;

    @BindView(R.id.done)
    Button doneButton;

    /**
     * Runs during construction, before onCreate, with this activity passed as the context.
     */
    AppPreferences preferences = AppPreferences.getInstance(this);
    /**
     * Kept so that the weak-reference getters below can hand this activity out without a strong
     * reference.
     */
    private Activity _activity = this;

    /**
     * Each call wraps the current content root anew; fetchQuickBookings passes it to the
     * disconnected-network notice.
     */
    public WeakReference<View> getWeakContentView() {
        return new WeakReference<>(_activity.findViewById(android.R.id.content));
    }

    /**
     * Used for the group-size alert in onActivityResult.
     */
    public WeakReference<Context> getWeakContext() {
        return new WeakReference<>(_activity);
    }

    /**
     * An empty or null value means no message has been fetched yet. The delivery methods branch on
     * this: the first call requests a message and the second call sends it.
     */
    private String serverMessage = "";
    /**
     * Holds the number returned with the PIN message; openSMS sends to this number, not to the one
     * typed or picked.
     */
    private String serverNumber = "";
    /**
     * Set to 1 by WhatsApp, 2 by SMS and 3 by sharing.
     */
    int messageType = -1;
    /**
     * Both group limits are read once, when the activity object is constructed, and bound the
     * contact count accepted for request 2.
     */
    private int minGroupBooking = AppData.getInstance().getMobileAppGroupBookingsMin();
    private int maxGroupBooking = AppData.getInstance().getMobileAppGroupBookingsMax();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ButterKnife.bind must run before the three bind steps, because each of them touches the
        // injected views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advanced_booking_activity);
        ButterKnife.bind(this);
        lstBookingsEvents = findViewById(R.id.lstBookingsEvents);

        bindDefaults();
        bindListeners();
        bindFields();

        // With a group maximum of zero or less, the option is removed before any dialog can show
        // it. A "Group Booking" value already saved in preferences is still restored into the
        // field by bindFields.
        if (AppData.getInstance().getMobileAppGroupBookingsMax() <=0){
            List<String> tempList = new ArrayList<String>(Arrays.asList(visitorList));
            tempList.remove("Group Booking");
            visitorList = tempList.toArray(new String[]{});
        }
    }

    /**
     * The application keeps the main activity; this screen uses it to create group messages and to
     * send support email.
     */
    private MainActivity getMainActivity() {
        return ((AccessControlApplication) getApplication()).getMainActivity();
    }

    /**
     * Every field is driven by a click that opens a picker, so the form only ever holds values
     * offered by these dialogs.
     */
    void bindListeners() {
        bookingDate.setOnClickListener(v -> selectBookingDate());
        bookingVisitorType.setOnClickListener(v -> selectVisitorType());
        bookingDeliveryMethod.setOnClickListener(v -> selectDeliveryMethod());
        bookingVisitor.setOnClickListener(v -> selectVisitor());
        doneButton.setOnClickListener(v -> donePressed());
        cancelButton.setOnClickListener(v -> cancelPressed());
    }

    /**
     * Uses the saved date when preferences hold one, otherwise today, and writes both the text and
     * the tag through setStartDate.
     */
    void bindDefaults() {
        Date myDate = new Date();
        String myDateString = preferences.getString("visitorDate", "");
        if (myDateString == "")
            setStartDate(myDate);
        else
            setStartDate(parseStoredDate(myDateString));
    }

    /**
     * Expects text in the Date.toString layout "EEE MMM dd HH:mm:ss zzz yyyy", which is how
     * selectBookingDate saves it. If parsing fails, the stack trace is printed and the current
     * time is returned.
     */
    private Date parseStoredDate(String date) {
        Date myDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM/dd/yyyy");
        // Characters 4 to 10 give "MMM dd " and the last four give the year, so the result has the
        // shape "MMM dd yyyy". The replace then turns it into "MMM/dd/yyyy", which matches the
        // parser's pattern.
        String str = date.substring(4, 11) + date.substring((date.length() - 4), date.length());
        try {
            myDate = sdf.parse(str.replace(" ", "/"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return myDate;
    }

    /**
     * Restores the last visitor source, type and delivery method; all three start empty if nothing
     * has been saved.
     */
    void bindFields() {
        header.setText(getString(R.string.advanced_booking_title));
        if (preferences != null) {
            bookingVisitor.setText(preferences.getString("visitor", ""));
            bookingVisitorType.setText(preferences.getString("visitorType", ""));
            bookingDeliveryMethod.setText(preferences.getString("deliveryMethod", ""));
        }
    }

    /**
     * Opens on the date currently shown and accepts only dates up to 30 days ahead.
     */
    void selectBookingDate() {
        Date start = (Date) bookingDate.getTag();
        showDatePicker(start, 30, (datePicker, year, month, day) -> {
            // GregorianCalendar with only year, month and day set gives midnight of the chosen
            // day.
            Date date = new GregorianCalendar(year, month, day).getTime();
            // Stored as Date.toString() text, which parseStoredDate later parses back.
            preferences.putString("visitorDate", date.toString());
            setStartDate(date);
        });
    }

    /**
     * Both the text and the tag are written here, so the two always describe the same date.
     */
    void setStartDate(Date date) {
        bookingDate.setText(DateFormat.getDateInstance().format(date));
        bookingDate.setTag(date);
    }

    /**
     * Opens on start and reopens itself after the warning until a day from today to maxDays ahead
     * is picked or the dialog is dismissed.
     */
    void showDatePicker(Date start, int maxDays, DatePickerDialog.OnDateSetListener callback) {
        // The dialog is seeded from start, while the bounds below are measured from the current
        // moment.
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(start);
        int year = startCalendar.get(Calendar.YEAR);
        int month = startCalendar.get(Calendar.MONTH);
        int day = startCalendar.get(Calendar.DAY_OF_MONTH);
        Calendar today = Calendar.getInstance();
        Calendar maxCalendar = Calendar.getInstance();
        // The bound is now plus maxDays + 1 days. With maxDays 30, picking 30 days ahead falls
        // before the bound and is accepted. Picking 31 days ahead builds a calendar a few
        // milliseconds after this bound, so compareTo returns at least 0 and the date is rejected.
        maxCalendar.add(Calendar.DAY_OF_MONTH, maxDays + 1);

        new DatePickerDialog(this, (datePicker, selectedYear, selectedMonth, selectedDay) -> {
            Calendar selectedCalendar = Calendar.getInstance();
            selectedCalendar.set(Calendar.YEAR, selectedYear);
            selectedCalendar.set(Calendar.MONTH, selectedMonth);
            selectedCalendar.set(Calendar.DAY_OF_MONTH, selectedDay);

            // selectedCalendar keeps the current time of day. Picking today is therefore never
            // earlier than today, and it is accepted.
            if (selectedCalendar.compareTo(today) < 0) {
                new AlertDialog.Builder(this)
                        .setMessage(getResources().getString(R.string.future_date_message))
                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> showDatePicker(start, maxDays, callback))
                        .show();
            } else if (selectedCalendar.compareTo(maxCalendar) >= 0) {
                // The limit message is built from two string resources with maxDays between them;
                // Locale.ENGLISH fixes how the number is written.
                new AlertDialog.Builder(this)
                        .setMessage(String.format(Locale.ENGLISH, getResources().getString(R.string.specify_date_message)
                                + " %s " + getResources().getString(R.string.specify_date_message_days), maxDays))
                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> showDatePicker(start, maxDays, callback))
                        .show();
            } else {
                // Only a date inside both bounds reaches the caller's listener; the two warning
                // paths reopen the picker instead.
                callback.onDateSet(datePicker, selectedYear, selectedMonth, selectedDay);
            }
        }, year, month, day).show();
    }

    /**
     * Date picker used only for group booking. It opens on today and accepts dates from today up
     * to one calendar month ahead. A valid date is stored as the selected case date, and the
     * contact picker opens next.
     */
    private void showDatePicker() {
        Calendar myRightNow = Calendar.getInstance();
        int year = myRightNow.get(Calendar.YEAR);
        int month = myRightNow.get(Calendar.MONTH);
        int day = myRightNow.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(doneButton.getContext(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month,
                                          int dayOfMonth) {
                        // Only year, month and day are set, so chosenDate keeps the time of day at
                        // which it was built. That time is later than myRightNow, so picking today
                        // passes the check below.
                        Calendar chosenDate = Calendar.getInstance();
                        chosenDate.set(Calendar.YEAR, year);
                        chosenDate.set(Calendar.MONTH, month);
                        chosenDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        if (chosenDate.compareTo(myRightNow) < 0) {

                            AlertDialog alert = new AlertDialog.Builder(AdvancedBookingActivity.this).create();
                            alert.setMessage(getString(R.string.future_date_message));
                            alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    showDatePicker();
                                }
                            });
                            alert.show();
                        } else {
                            Calendar gCal = Calendar.getInstance();
                            // Calendar.add keeps the day of month and clamps it to the end of a
                            // shorter month; for example, the 31st plus one month in a 30-day
                            // month gives the 30th.
                            gCal.add(Calendar.MONTH, 1);

                            // gCal is created after chosenDate, so the same day next month is
                            // still slightly earlier than gCal and is accepted; the day after it
                            // is rejected.
                            if (chosenDate.compareTo(gCal) > 0) {
                                AlertDialog alert = new AlertDialog.Builder(AdvancedBookingActivity.this).create();
                                alert.setMessage(getString(R.string.specify_date_within));
                                alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        showDatePicker();
                                    }
                                });
                                alert.show();
                            } else {
                                // The picked date goes into the shared AppData rather than
                                // bookingList, because the group path does not go through
                                // bookingList.
                                AppData.getInstance().selectedCaseDate = chosenDate.getTime();
                                doGroupBooking();
                            }
                        }
                    }
                }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Opens the library's multi-select contact picker with round badges, a check-all option,
     * address descriptions, mobile-type numbers, automatic sorting and only contacts that have a
     * phone. The same method reopens the picker when a selection's size is out of range.
     */
    private void doGroupBooking() {
        Intent intent =
                new Intent(this, ContactPickerActivity.class)
                        .putExtra(
                                "EXTRA_CONTACT_BADGE_TYPE",
                                ContactPictureType.ROUND.name())
                        .putExtra(
                                "EXTRA_SHOW_CHECK_ALL",
                                true)
                        .putExtra(
                                "EXTRA_CONTACT_DESCRIPTION",
                                ContactDescription.ADDRESS.name())
                        .putExtra(
                                "EXTRA_CONTACT_DESCRIPTION_TYPE",
                                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                        .putExtra(
                                "EXTRA_CONTACT_SORT_ORDER",
                                ContactSortOrder.AUTOMATIC.name())
                        .putExtra(
                                "EXTRA_ONLY_CONTACTS_WITH_PHONE",
                                true);
        // Request code 2 routes the picked contacts to the group branch of onActivityResult.
        startActivityForResult(intent, 2);
    }

    /**
     * Saves the chosen visitor source and moves focus to the visitor type, so the three list
     * fields are filled in order.
     */
    void selectVisitor() {
        ArrayList<DialogHelper.ListDialogItem> list = new ArrayList<>();
        for (String s : visitorList)
            list.add(new StringListDialogItem(s));
        // The list rows use the platform's one-line item layout; the chosen row's name is what
        // gets stored and shown.
        DialogHelper.showListDialog(getString(R.string.DeliveriesCollections_TypeOfService), list, android.R.layout.simple_list_item_1,
                this, (dialog, index, name) -> {
                    preferences.putString("visitor", name);
                    bookingVisitor.setText(name);
                    bookingVisitorType.requestFocus();
                });
    }

    void selectVisitorType() {
        ArrayList<DialogHelper.ListDialogItem> list = new ArrayList<>();
        for (String s : visitorTypeList)
            list.add(new StringListDialogItem(s));
        DialogHelper.showListDialog(getString(R.string.DeliveriesCollections_TypeOfService), list, android.R.layout.simple_list_item_1,
                this, (dialog, index, name) -> {
                    // Saving at once means the type survives even if the screen is left without
                    // pressing Done.
                    preferences.putString("visitorType", name);
                    bookingVisitorType.setText(name);
                    bookingDeliveryMethod.requestFocus();
                });
    }

    void selectDeliveryMethod() {
        ArrayList<DialogHelper.ListDialogItem> list = new ArrayList<>();
        for (String s : deliveryMethodList)
            list.add(new StringListDialogItem(s));
        DialogHelper.showListDialog(getString(R.string.delivery_method), list, android.R.layout.simple_list_item_1,
                this, (dialog, index, name) -> {
                    // This is the last field in the chain, so no focus moves after it.
                    preferences.putString("deliveryMethod", name);
                    bookingDeliveryMethod.setText(name);
                });
    }

    /**
     * The same resource text is used as both the alert's title and its message.
     */
    private void donePressed() {
        if (!isFormValid()) {
            DialogHelper.showAlertDialog(this, getResources().getString(R.string.details_toast_message), getResources().getString(R.string.details_toast_message));
            return;
        }
        // Dispatches on the visitor source text; the other three fields are read later, when a
        // booking is built or sent.
        doAdvancedBooking(bookingVisitor.getText().toString());
    }

    /**
     * Checks only that all four texts are non-empty. The date's range is enforced by the picker
     * and not checked again here.
     */
    private boolean isFormValid() {
        return !StringHelper.isNullOrEmpty(bookingDate.getText().toString())
                && !StringHelper.isNullOrEmpty(bookingDeliveryMethod.getText().toString())
                && !StringHelper.isNullOrEmpty(bookingVisitor.getText().toString())
                && !StringHelper.isNullOrEmpty(bookingVisitorType.getText().toString());
    }

    /**
     * Besides handling Cancel, this runs after email, WhatsApp and single SMS sends. The activity
     * therefore always finishes with RESULT_CANCELED, and the server message is cleared for any
     * later use.
     */
    private void cancelPressed() {
        serverMessage = null;
        serverNumber = null;
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * List item whose title and item are the same string, so the dialog callback's name is exactly
     * one of the array entries.
     */
    class StringListDialogItem implements DialogHelper.ListDialogItem {
        String title;
        String item;

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getItem() {
            return item;
        }

        StringListDialogItem(String t) {
            title = t;
            item = t;
        }
    }

    /**
     * A name matching no case does nothing. Any exception from the chosen path is passed to
     * ExceptionHelper, so Done never crashes the screen.
     */
    private void doAdvancedBooking(String name) {
        try {
            switch (name) {
                case "Enter Number":
                    openDialPad();
                    break;

                case "Group Booking":
                    startGroupBooking();
                    break;

                case "Enter Email":
                    openEmail("enter");
                    break;

                case "Address Book":
                    openAddressBook();
                    break;

                case "Select Email":
                    openEmail("select");
                    break;
            }
        } catch (Exception e) {
            ExceptionHelper.handleException(this, e);
        }

    }

    /**
     * Called twice for each single booking. The first call finds serverMessage empty and starts
     * the server request; the PIN listener then calls it again, and the send branch runs.
     */
    private void doDeliveryMethod(String method) {
        try {
            switch (method) {
                case "WhatsApp":
                    openWhatsApp();
                    break;

                case "SMS":
                    // This text is used only by the group SMS branch; single bookings send the
                    // server's message instead.
                    openSMS("Test Message for advanced bookings.");
                    break;

                case "Email":
                    openEmail("send");
                    break;

                case "Sharing":
                    openSharingScreen("select");
                    break;
            }
        } catch (Exception e) {
            ExceptionHelper.handleException(this, e);
        }
    }

    /**
     * Tries the system contact picker limited to phone rows, under request 1. If starting it
     * throws, for example when no app can handle the intent, the exception is logged to
     * Crashlytics and the library picker is started instead.
     */
    private void openAddressBook() {
        try {
            Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(pickContactIntent, 1);
        } catch (Exception e) {
            try {
                Crashlytics.logException(e);
                Intent intent =
                        new Intent(this, ContactPickerActivity.class)
                                .putExtra(
                                        "EXTRA_CONTACT_BADGE_TYPE",
                                        ContactPictureType.ROUND.name())
                                .putExtra(
                                        "EXTRA_SHOW_CHECK_ALL",
                                        true)
                                .putExtra(
                                        "EXTRA_CONTACT_DESCRIPTION",
                                        ContactDescription.ADDRESS.name())
                                .putExtra(
                                        "EXTRA_CONTACT_DESCRIPTION_TYPE",
                                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                                .putExtra(
                                        "EXTRA_CONTACT_SORT_ORDER",
                                        ContactSortOrder.AUTOMATIC.name())
                                .putExtra(
                                        "EXTRA_ONLY_CONTACTS_WITH_PHONE",
                                        true);
                startActivityForResult(intent, 3);

            } catch (Exception ex) {
                ExceptionHelper.handleException(this, ex);
            }
        }
    }

    // Request 1: single contact from the address book, request 2: group booking contacts
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Request 1 reads one picked phone contact; request 2 checks the group selection. Both run
        // inside one try, so a failure in either goes to ExceptionHelper.
        super.onActivityResult(reqCode, resultCode, data);
        try {
            switch (reqCode) {
                case (1):
                    if (resultCode == Activity.RESULT_OK) {
                        AdvancedBooking booking = new AdvancedBooking();
                        Uri contactData = data.getData();
                        // The projection asks for display name, number and thumbnail; only the
                        // first two are read below.
                        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI};
                        Cursor c = getContentResolver().query(contactData, projection, null, null, null);
                        // A phone-row pick yields a single row, so the first row is the picked
                        // contact.
                        c.moveToFirst();
                        int nameIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                        int phoneIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                        // The booking combines the picked contact with the form's current date
                        // tag, delivery method and visitor type.
                        booking.BookingDateTime = (Date) bookingDate.getTag();
                        booking.DeliveryMethod = bookingDeliveryMethod.getText().toString();
                        booking.VisitorType = bookingVisitorType.getText().toString();
                        booking.VisitorName = c.getString(nameIdx);
                        booking.VisitorPhoneNumber = c.getString(phoneIdx);

                        bookingList = new ArrayList<>();
                        bookingList.add(booking);

                        // Delivery runs before the cursor is closed; doDeliveryMethod only starts
                        // an asynchronous request, so the close happens right after.
                        doDeliveryMethod(booking.DeliveryMethod);
                        c.close();
                    }
                    break;
                case (2):
                    if (resultCode == Activity.RESULT_OK) {
                        // The contact picker returns the selection as a serialized list under this
                        // key.
                        List<Contact> contacts =
                                (List<Contact>) data.getSerializableExtra("RESULT_CONTACT_DATA");
                        JSONArray phoneList = new JSONArray();
                        // An empty selection is always rejected, even when the minimum is 0. For
                        // example, with limits 2 and 10, picking 1 or 11 contacts shows the
                        // message, and OK reopens the picker.
                        if (contacts.size() == 0
                                || contacts.size() < minGroupBooking
                                || contacts.size() > maxGroupBooking) {
                            DialogHelper.showAlertDialog(
                                    getWeakContext(),
                                    "",
                                    getString(R.string.select_between)
                                            + " "+minGroupBooking+" "
                                            + getString(R.string.and)+" "
                                            + maxGroupBooking+" "
                                            + getString(R.string.contacts_string),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            doGroupBooking();
                                        }
                                    });
                        } else {
                            // Each contact is written into the AppData singleton and read back
                            // from it, so after the loop the last contact is left as the selected
                            // person. A contact without a mobile number gets its own alert, and
                            // the loop continues with the rest.
                            for (Contact c : contacts) {
                                AppData.getInstance().selectedPersonName = c.getDisplayName();
                                AppData.getInstance().setSelectedPhoneNumber(c.getPhone(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
                                if (StringHelper.isNullOrEmpty(AppData.getInstance().getSelectedPhoneNumber())) {
                                    DialogHelper.showAlertDialog(this,
                                            getString(R.string.no_phone_numbers_valid),
                                            getString(R.string.no_phone_number_message));
                                } else {
                                    JSONObject contactObject = new JSONObject();
                                    contactObject.put("ContactNumber", AppData.getInstance().getSelectedPhoneNumber());
                                    contactObject.put("Name", AppData.getInstance().selectedPersonName);
                                    // Each entry gets a fresh random UUID as its abid.
                                    contactObject.put("abid", UUID.randomUUID());
                                    phoneList.put(contactObject);
                                }
                            }
                            // MainActivity is called only when at least one contact had a number;
                            // its completion callback refreshes the quick-bookings list.
                            if (phoneList.length() > 0) {
                                getMainActivity().createGroupMessage(phoneList, () -> {
                                    fetchQuickBookings();
                                });
                            }
                        }
                    }
                    break;
            }

        } catch (Throwable ex) {
            ExceptionHelper.handleException(this, ex);
        }
    }

    /**
     * Prompts for a mobile number. Cancelling the prompt does nothing, so the form stays as it is.
     */
    private void openDialPad() {
        try {
            final AdvancedBooking currentBook = new AdvancedBooking();
            DialogHelper.showEnterMobileNumberDialog(
                    this,
                    getString(R.string.booking_cell_number),
                    new DialogHelper.NumberEnteredListener() {
                        @Override
                        public void numberEntered(String number) {

                            // The typed number becomes the selected person, with the placeholder
                            // name and no case date.
                            AppData.getInstance().selectedPersonName = "Number Entered";
                            AppData.getInstance().setSelectedPhoneNumber(number);
                            AppData.getInstance().selectedCaseDate = null;

                            currentBook.VisitorPhoneNumber = number;
                            currentBook.VisitorName = "Number Entered";
                            // Only number, name and date are set on this booking; its delivery
                            // method comes from the form field passed below.
                            currentBook.BookingDateTime = (Date) bookingDate.getTag();
                            bookingList = new ArrayList<>();
                            bookingList.add(currentBook);

                            // Delivery books the typed number once, for the date shown; the visitor
                            // type is read from the form when the message is requested.
                            doDeliveryMethod(bookingDeliveryMethod.getText().toString());
                        }

                        @Override
                        public void cancel() {

                        }
                    });


        } catch (Exception e) {
            ExceptionHelper.handleException(this, e);
        }
    }

    /**
     * If the server has supplied a disclaimer, it must be accepted with OK before the group date
     * picker opens. With no disclaimer, the picker opens straight away.
     */
    private void startGroupBooking() {
        try {
            String groupBookingsDisclaimer =
                    AppData.getInstance().getMobileAppGroupBookingsDisclaimer();
            if (StringHelper.isNullOrEmpty(groupBookingsDisclaimer)) {
                showDatePicker();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.group_booking));
                builder.setMessage(groupBookingsDisclaimer);
                builder.setPositiveButton(
                        getString(R.string.ok), (dialog, which) -> showDatePicker());
                builder.setNegativeButton(
                        getString(R.string.cancel),
                        (dialog, which) -> {
                            // Any exception from dismissing is ignored; cancelling only closes the
                            // disclaimer.
                            try {
                                dialog.dismiss();
                            } catch (final Exception e) {
                                // Do nothing.
                            }
                        });
                builder.show();
            }

        } catch (Exception ex) {
            ExceptionHelper.handleException(this, ex);
        }
    }

    /**
     * Handles three modes. "enter" asks for an address in a dialog; "select" offers the device
     * contacts' email addresses; "send" sends the fetched message by email. Only the first two
     * build a new booking, from the form's method, type and date.
     */
    private void openEmail(String mode) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMMM-yyyy");
            final AdvancedBooking currentBook = new AdvancedBooking();
            currentBook.DeliveryMethod = bookingDeliveryMethod.getText().toString();
            currentBook.VisitorType = bookingVisitorType.getText().toString();
            try {
                // Parses the displayed date with the format setStartDate wrote it in.
                currentBook.BookingDateTime = DateFormat.getDateInstance().parse(bookingDate.getText().toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (mode == "enter") {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = this.getLayoutInflater();
                builder.setTitle(getString(R.string.enter_email_title));
                // Not cancelable, so the dialog closes only through OK or Cancel.
                builder.setCancelable(false);

                final View view = inflater.inflate(R.layout.email_manual_enter, null);
                final EditText etEmailAddress = view.findViewById(R.id.etEmailAddress);
                builder.setView(view)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The typed text is stored as entered, without any format check.
                                String email = etEmailAddress.getText().toString();

                                currentBook.VisitorEmail = email;
                                bookingList = new ArrayList<>();
                                bookingList.add(currentBook);

                                doDeliveryMethod(currentBook.DeliveryMethod);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();

            } else if (mode == "select") {
                // If the permission is not yet granted, it is requested and the method returns;
                // the user must press Done again once it is granted.
                if (!PermissionHelper.isPermissionGrantedAndRequest(
                        this, this, "android.permission.READ_CONTACTS")) {
                    return;
                }

                ArrayList<String> emails = getNameEmailDetails();
                // When no contact has an email address, nothing is shown and no booking is made.
                if (emails.size() > 0) {
                    final CharSequence[] items = emails.toArray(new CharSequence[emails.size()]);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.email_selector_title));
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                            currentBook.VisitorEmail = items[item].toString();
                            bookingList = new ArrayList<>();
                            bookingList.add(currentBook);

                            doDeliveryMethod(currentBook.DeliveryMethod);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            } else if (mode == "send") {
                // On the first pass the message is fetched; the listener then dispatches back here
                // with serverMessage set.
                if (StringHelper.isNullOrEmpty(serverMessage)) {
                    doServiceCallForMessage();
                } else {
                    if (dialog.isShowing())
                        dialog.dismiss();
                    // The recipient and subject come from element 0; the subject uses
                    // Date.toString of the booking date.
                    String emailDest = bookingList.get(0).VisitorEmail;
                    Intent i = new Intent(Intent.ACTION_SENDTO);
                    i.setType("message/rfc822");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailDest});
                    i.putExtra(Intent.EXTRA_SUBJECT, "Booking : " + bookingList.get(0).BookingDateTime.toString());
                    i.putExtra(Intent.EXTRA_TEXT, serverMessage);
                    i.setData(Uri.parse("mailto:" + emailDest)); // or just "mailto:" for blank
                    // The chooser is started and the screen finishes straight away, without
                    // waiting to see if a mail was sent.
                    startActivity(Intent.createChooser(i, "Send e-mail to"));

                    cancelPressed();
                }
            }
        } catch (Exception ex) {
            ExceptionHelper.handleException(this, ex);
        }
    }

    /**
     * As with email, a first pass fetches the message and a second pass sends it to the booking's
     * own phone number, then finishes.
     */
    private void openWhatsApp() {
        messageType = 1;
        if (StringHelper.isNullOrEmpty(serverMessage)) {
            doServiceCallForMessage();
        } else {
            if (dialog.isShowing())
                dialog.dismiss();
            AppData.getInstance().sendWhatsApp(serverMessage, bookingList.get(0).VisitorPhoneNumber, this);
            cancelPressed();
        }
    }

    /**
     * The group branch is taken when element 0's BookingType is "Group Booking"; it builds one
     * smsto URI for all bookings. Otherwise, the fetch-then-send pattern is used with the server's
     * number.
     */
    private void openSMS(String... message) {
        messageType = 2;

        if (bookingList.get(0).BookingType == "Group Booking") {
            StringBuilder to = new StringBuilder("smsto:");

            for (AdvancedBooking booking : bookingList) {
                to.append(StringHelper.prefixPhoneNumberWithPlusIfNeeded(booking.VisitorPhoneNumber));
                // Samsung devices get a comma separator and others a semicolon; both separators
                // are two characters long.
                if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
                    to.append(", ");
                } else {
                    to.append("; ");
                }
            }
            // Removes the trailing separator; for two numbers A and B, "smsto:A; B; " becomes
            // "smsto:A; B".
            to.replace(to.length() - 2, to.length(), "");
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(to.toString()));
            sendIntent.putExtra("sms_body", message[0]);
            sendIntent.putExtra("address", to.toString());
            startActivity(sendIntent);
        } else {
            if (StringHelper.isNullOrEmpty(serverMessage)) {
                doServiceCallForMessage();
            } else {
                if (dialog.isShowing())
                    dialog.dismiss();
                AppData.getInstance().sendTextMessage(serverMessage, serverNumber, this);
                cancelPressed();
            }
        }
    }

    /**
     * Unlike the other senders, the share branch does not call cancelPressed, so the screen stays
     * open after the share sheet.
     */
    private void openSharingScreen(String mode) {
        messageType = 3;
        if (StringHelper.isNullOrEmpty(serverMessage)) {
            doServiceCallForMessage();
        } else {
            if (dialog.isShowing())
                dialog.dismiss();

            Intent myIntent = new Intent();
            myIntent.setAction(Intent.ACTION_SEND);
            myIntent.putExtra(Intent.EXTRA_TEXT, serverMessage);
            myIntent.setType("text/plain");

            startActivity(Intent.createChooser(myIntent, getString(R.string.share_pin)));
        }
    }

    /**
     * Shows the progress dialog and records the quick-booking type before any network call. The
     * group branch hands a JSON list to AppData. The single branch asks for a PIN message; a
     * non-empty reply is stored and delivery is dispatched again, while an empty reply only
     * dismisses the progress dialog.
     */
    private void doServiceCallForMessage() {
        try {
            dialog = new ProgressDialog(this);
            dialog.setMessage("Loading...");
            dialog.show();

            doVisitorOrContractorBinding();
            if (bookingList.get(0).BookingType == "Group Booking") {
                JSONArray phoneList = new JSONArray();
                final JSONObject contactObject = new JSONObject();

                for (AdvancedBooking booking : bookingList) {
                    // The number is URL-encoded into UTF-8 and stored as the Name value, while
                    // ContactNumber keeps it unencoded.
                    String encodedUrl = URLEncoder.encode(booking.VisitorPhoneNumber, "UTF-8");
                    contactObject.put("ContactNumber", booking.VisitorPhoneNumber);
                    contactObject.put("Name", encodedUrl);
                    contactObject.put("abid", UUID.randomUUID());
                }
                phoneList.put(contactObject);
                AppData.getInstance()
                        .createGroupJSONFromServer(
                                this, phoneList, null);
            } else {
                // The request uses element 0's number, name and date tag; the listener fires
                // later, after this method has returned.
                AppData.getInstance().getPINMessageFromServer(this, bookingList.get(0).VisitorPhoneNumber, bookingList.get(0).VisitorName, bookingList.get(0).BookingDateTime, new AppData.PINMessageListener() {
                    @Override
                    public void onReceivedPINMessageFromServer(String number, String message) {
                        if (!StringHelper.isNullOrEmpty(message)) {
                            serverMessage = message;
                            serverNumber = number;
                            // The method is read from the form again, so it follows the field's
                            // value at the time the reply arrives.
                            doDeliveryMethod(bookingDeliveryMethod.getText().toString());
                        } else if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ExceptionHelper.handleException(this, ex);
        }
    }

    /**
     * Maps the visitor type to a quick-booking button id in AppData; a type matching no case
     * leaves the previous value unchanged.
     */
    private void doVisitorOrContractorBinding() {
        try {
            switch (bookingVisitorType.getText().toString()) {
                case "Visitor":
                    AppData.getInstance().selectedQuickBooking = R.id.btnBookingsVisitors;
                    break;

                case "Pedestrian":
                    AppData.getInstance().selectedQuickBooking = R.id.btnBookingsPedestrians;
                    break;

                case "Contractor":
                    AppData.getInstance().selectedQuickBooking = R.id.btnBookingsContractors;
                    break;
            }
        } catch (Exception ex) {
            ExceptionHelper.handleException(this, ex);
        }
    }

    /**
     * Returns the device contacts' email addresses for the picker in openEmail. Duplicates that
     * differ only in case are dropped, and the first spelling in sort order is kept.
     */
    public ArrayList<String> getNameEmailDetails() {
        ArrayList<String> emailList = new ArrayList<>();
        HashSet<String> seenEmails = new HashSet<>();
        ContentResolver cr = getBaseContext().getContentResolver();
        String[] PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.PHOTO_ID,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID};
        // Rows whose display name contains no "@" sort first. Rows are then ordered by display
        // name and by address, with the address compared without regard to case.
        String order = "CASE WHEN "
                + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                + ", "
                + ContactsContract.CommonDataKinds.Email.DATA
                + " COLLATE NOCASE";
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, null, null, order);
        if (cur.moveToFirst()) {
            do {
                // names comes in hand sometimes
                String name = cur.getString(1);
                // Index 3 is DATA, the address itself, following the PROJECTION order; index 1 is
                // the display name.
                String email = cur.getString(3);

                // keep unique only
                if (seenEmails.add(email.toLowerCase())) {
                    emailList.add(email);
                }
            } while (cur.moveToNext());
        }
        cur.close();
        return emailList;
    }

    /**
     * Asks the server for this member's cases with the five pre-book symptoms plus App-Auth.
     * Pre-book rows are rebuilt into the shared quickBookList and shown in the list view; error
     * replies are turned into dialogs.
     */
    public void fetchQuickBookings() {
        try {
            // MessageFormat fills {0} with the base URL, {1} with the member number and {2}–{6}
            // with the five category names, giving
            // "...symptom=pre-book-Visitors,pre-book-Contractors,...,App-Auth".
            String url =
                    MessageFormat.format(
                            "{0}Cases/ListJSON?membershipNumber={1}&symptom=pre-book-{2},pre-book-{3},pre-book-{4},pre-book-{5},pre-book-{6},App-Auth",
                            AppData.getInstance().getBaseUrl(),
                            AppData.getInstance().getMemberNumber(),
                            "Visitors",
                            "Contractors",
                            "Pedestrians",
                            "Vehicles",
                            "CollectionsDeliveries");

            HttpClientHelper.GET(
                    url,
                    new HttpRequestAsyncTask.HttpResponseDelegate() {
                        @Override
                        public void onPostExecute(HttpResponseResult result) {
                            try {
                                // With no error, an array reply is the case list; otherwise an
                                // object with ReturnCode describes a server error, and a reply
                                // with neither is shown as a lost connection.
                                if (result.Error == null) {
                                    if (result.JSONArrayResult != null) {
                                        // Cleared first, so the list shows only this response's
                                        // rows.
                                        AppData.getInstance().quickBookList.clear();

                                        for (int i = 0; i < result.JSONArrayResult.length(); i++) {
                                            try {
                                                JSONObject thisRow =
                                                        (JSONObject) result.JSONArrayResult.get(i);


                                                String symptom = JSONHelper.getString(thisRow, "Symptom");
                                                // Rows are kept only if their Symptom starts with
                                                // "pre-book", so App-Auth cases are fetched but
                                                // never listed.
                                                if (!StringHelper.isNullOrEmpty(symptom) && symptom.startsWith("pre-book")) {
                                                    BookingArrayItem item = new BookingArrayItem();
                                                    item.BookingDateTime = JSONHelper.getDate(thisRow, "CreationDate");
                                                    item.CaseID = JSONHelper.getString(thisRow, "CaseID");

                                                    // The PIN is the second dash-separated part of the
                                                    // case id; "A-B-C" gives "B", while an id with no
                                                    // dash gives "NoPin".
                                                    List<String> caseIdParts = StringHelper.split(item.CaseID, "-");
                                                    if (caseIdParts != null && caseIdParts.size() >= 2)
                                                        item.BookingPin = caseIdParts.get(1);
                                                    else
                                                        item.BookingPin = "NoPin";

                                                    item.StatusCode = JSONHelper.getString(thisRow, "StatusCode");
                                                    item.VisitorName = JSONHelper.getString(thisRow, "Comments");
                                                    item.VisitorPhoneNumber = JSONHelper.getString(thisRow, "Cellphone");
                                                    AppData.getInstance().quickBookList.add(item);

                                                    if (DBG_ROW) {
                                                        for (int j = 0; j < 30; j++) {
                                                            AppData.getInstance().quickBookList.add(item);
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                // A failure on one row is reported, and the loop
                                                // goes on with the next row.
                                                ExceptionHelper.handleException(AdvancedBookingActivity.this, ex);
                                            }
                                        }

                                        // The adapter wraps the shared AppData list itself, so
                                        // later changes to that list affect what this view shows.
                                        BookingArrayItemAdapter adapter = new BookingArrayItemAdapter(AdvancedBookingActivity.this, R.layout.booking_array_item, AppData.getInstance().quickBookList);
                                        lstBookingsEvents.setAdapter(adapter);
                                    } else {

                                        JSONObject jObject = result.JSONObjectResult;
                                        // Every ReturnCode reply is logged to Crashlytics twice:
                                        // once as a debug log and once as an exception.
                                        if (jObject != null && jObject.has("ReturnCode")) {
                                            int returnCode = jObject.getInt("ReturnCode");
                                            String returnMessage = JSONHelper.getString(jObject, "Message");
                                            Crashlytics.log(Log.DEBUG, TAG, "Fetch Quick Bookings > : " + returnMessage);
                                            Crashlytics.logException(new Exception("Fetch Quick Bookings > : " + returnMessage));

                                            // Return code 702 leads to sign-out. If the message
                                            // contains "expired", the user may email support or
                                            // cancel, and cancelling signs out. Otherwise OK signs
                                            // out. Any other code just shows the message.
                                            if (returnCode == 702) {
                                                if (returnMessage.toLowerCase().contains("expired")) {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedBookingActivity.this);
                                                    builder.setTitle("Error");
                                                    builder.setMessage(returnMessage);
                                                    builder.setPositiveButton(
                                                            getString(R.string.email_support_heading),
                                                            (dialog, which) -> {
                                                                // Subject is "<app name> - <registration request
                                                                // text> - <server message>".
                                                                String emailSubject =
                                                                        String.format(
                                                                                "%s - "
                                                                                        + getString(R.string.registration_request)
                                                                                        + " - %s",
                                                                                getResources()
                                                                                        .getString(com.galvanix.accesscontrol
                                                                                                .R.string.app_name),returnMessage);

                                                                // The template's four placeholders are filled in
                                                                // order: member number, client name, customer id and
                                                                // member name.
                                                                String emailBody =
                                                                        String.format(
                                                                                getResources()
                                                                                        .getString(
                                                                                                R.string.email_support_template),
                                                                                AppData.getInstance()
                                                                                        .getMemberNumber(),
                                                                                AppData.getInstance()
                                                                                        .getClientName(),
                                                                                AppData.getInstance()
                                                                                        .getCustomerID(),
                                                                                AppData.getInstance()
                                                                                        .getMemberName());

                                                                getMainActivity()
                                                                        .sendSupportEmail(
                                                                                emailSubject, emailBody);
                                                            });
                                                    builder.setNegativeButton(
                                                            getString(R.string.cancel),
                                                            (dialog, which) -> {
                                                                try {
                                                                    dialog.dismiss();
                                                                } catch (final Exception e) {
                                                                    // Do nothing.
                                                                }
                                                                ((AccessControlApplication) getApplication())
                                                                        .signOut();
                                                            });
                                                    builder.show();
                                                }else {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedBookingActivity.this);
                                                    builder.setTitle(getString(R.string.error));
                                                    builder.setMessage(returnMessage);
                                                    builder.setPositiveButton(
                                                            getString(R.string.ok_string),
                                                            (dialog, which) -> {
                                                                ((AccessControlApplication) getApplication()).signOut();
                                                            });
                                                    builder.show();
                                                }

                                            } else {

                                                DialogHelper.showAlertDialog(AdvancedBookingActivity.this,
                                                        getString(R.string.error),
                                                        returnMessage);
                                            }
                                        } else {
                                            // Reached when the reply has neither a case array nor
                                            // a ReturnCode object.
                                            DialogHelper.showInternetDisconnected(
                                                    getWeakContentView());
                                        }
                                    }
                                } else {
                                    // Host lookup and connection failures get a
                                    // check-your-connection message; any other error goes to
                                    // ExceptionHelper.
                                    if (result.Error instanceof UnknownHostException
                                            || result.Error instanceof HttpHostConnectException) {

                                        DialogHelper.showAlertDialog(AdvancedBookingActivity.this,
                                                getString(R.string.error),
                                                getString(R.string.check_internet_connection));
                                    } else {
                                        ExceptionHelper.handleException(
                                                AdvancedBookingActivity.this, result.Error);
                                    }
                                }
                            } catch (Exception ex) {
                                ExceptionHelper.handleException(AdvancedBookingActivity.this, ex);
                            }
                        }
                    });
        } catch (Exception ex) {
            // Catches failures while building the URL or starting the request; failures inside the
            // response callback are handled there.
            ExceptionHelper.handleException(this, ex);
        }
    }
}
