/*
 * Robolectric tests that drive the app's Inbox tab from launch against an EstateServer, then check
 * both the screen and the message state the server holds for the resident. The @Before method sets
 * up the server and registers TestSupport.RESIDENT, and openInbox starts the app, selects the tab
 * and presses a category. The tests then act through clicks or synthetic touches, and message and
 * state read the 'oakridge' messages back by ContactMessageGuid, so assertions see what the app
 * sent. The push test initialises a FirebaseApp, feeds PushNotificationService a token and a data
 * message, and follows the posted notification into MessageActivity.
 */
package com.galvanix.accesscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.accesscontrol.controls.inbox.MessageActivity;
import com.galvanix.accesscontrol.fcm.PushNotificationService;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;

import standin.server.EstateServer;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    /**
     * ContactMessageGuid values of messages in the server's data; message() and state() match them
     * as exact strings, so they must equal the server's values.
     */
    private static final String ENTER = "6f1c2a10-0001-4c1e-9a51-000000000001";
    private static final String AT_GATE = "6f1c2a10-0003-4c1e-9a51-000000000003";
    private static final String OUTAGE = "6f1c2a10-0004-4c1e-9a51-000000000004";
    private static final String MARKET = "6f1c2a10-0006-4c1e-9a51-000000000006";

    private EstateServer server;
    /**
     * Set by openInbox; tests use it as the activity from which TestSupport.next finds the opened
     * MessageActivity.
     */
    private MainActivity main;

    @Before
    public void resident() {
        server = TestSupport.server();
        TestSupport.registeredAs(TestSupport.RESIDENT);
    }

    /**
     * FirebaseApp keeps its apps in static state that can outlive one test, and initialising the
     * default app a second time throws, so every app is deleted after each test.
     */
    @After
    public void noFirebase() {
        for (FirebaseApp app : FirebaseApp.getApps(RuntimeEnvironment.getApplication())) {
            app.delete();
        }
    }

    /** Starts the app, selects its Inbox tab, waits for the messages and presses a category button. */
    private View openInbox(int category) {
        main = TestSupport.startApp();
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Matches the tab by its localized title rather than by position; if no title matches, no
        // tab is selected here.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (main.getString(R.string.main_tab_inbox).contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        TestSupport.idle();
        View inbox = main.getSupportFragmentManager().findFragmentById(R.id.tab_content).getView();
        // A '(' shows that the General label carries an unread count, which marks the messages as
        // loaded; this relies on General having at least one unread message in the server's data.
        TestSupport.waitFor(() -> label(inbox, R.id.button_message_type_general).contains("("));
        inbox.findViewById(category).performClick();
        TestSupport.idle();
        return inbox;
    }

    private static String label(View view, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the list row with this subject, as a finger does. */
    private static void tapRow(View inbox, String subject) {
        RecyclerView list = inbox.findViewById(R.id.recycler_inbox);
        // Only rows attached as children of the RecyclerView are searched, so a subject scrolled
        // out of view is reported as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (subject.equals(label(row, R.id.tv_subject))) {
                long t = SystemClock.uptimeMillis();
                // The events go to the list, so the coordinates are the row's centre within the
                // list, e.g. a row at y 120 with height 80 is tapped at y 120 + 80/2 = 160.
                float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
                // A down and an up 50 ms later at the same point form a tap, so the list's own
                // touch handling (normal or edit mode) decides what happens.
                list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                TestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no row " + subject);
    }

    /** The estate's message on the server. */
    private JSONObject message(String guid) {
        // Fetched on every call, so repeated calls inside waitFor lambdas read the server again.
        JSONArray all = server.messages("oakridge");
        for (int i = 0; i < all.length(); i++) {
            if (guid.equals(all.optJSONObject(i).optString("ContactMessageGuid"))) {
                return all.optJSONObject(i);
            }
        }
        throw new AssertionError("no message " + guid);
    }

    /** The resident's read/received/deleted/response state of a message on the server. */
    private JSONObject state(String guid) {
        JSONObject states = message(guid).optJSONObject("State");
        // With no State object, or none for this resident, an empty object is returned, so
        // optBoolean reads false and a waitFor condition keeps waiting instead of throwing.
        return states == null || !states.has(TestSupport.RESIDENT) ? new JSONObject() : states.optJSONObject(TestSupport.RESIDENT);
    }

    /**
     * Depth-first search that returns the first view of this type in child order, including the
     * view itself, or null when none matches; a leaf view ends the loop at once because the
     * instanceof test fails.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void tabsShowTheServersMessagesByCategoryWithUnreadCountsAndEditModeDeletes() {
        // Promotions is opened so the list holds only 'Spring market', while all three labels show
        // their unread counts; a label keeps its count whichever category is selected.
        View inbox = openInbox(R.id.button_message_type_promotions);
        assertEquals("Courtesy (2)", label(inbox, R.id.button_message_type_courtesy));
        assertEquals("General (1)", label(inbox, R.id.button_message_type_general));
        assertEquals("Promotions (1)", label(inbox, R.id.button_message_type_promotions));
        RecyclerView list = inbox.findViewById(R.id.recycler_inbox);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Spring market", label(list.getChildAt(0), R.id.tv_subject));
        // Displaying the row makes the app report the message as Received to the server.
        TestSupport.waitFor(() -> state(MARKET).optBoolean("Received"));

        // In edit mode a tap deletes the row: the adapter empties at once and the server later
        // records Deleted for the resident.
        inbox.findViewById(R.id.button_edit).performClick();
        TestSupport.idle();
        tapRow(inbox, "Spring market");
        assertEquals(0, list.getAdapter().getItemCount());
        TestSupport.waitFor(() -> state(MARKET).optBoolean("Deleted"));
        // Leaves edit mode again.
        inbox.findViewById(R.id.button_edit).performClick();
    }

    @Test
    public void markAllReadSendsTheTabsUnreadIdsAndTheCountsDrop() {
        View inbox = openInbox(R.id.button_message_type_courtesy);
        // Marks both Courtesy messages Read; the label loses its count entirely ('Courtesy', not
        // 'Courtesy (0)'), while General keeps '(1)', showing that only the open tab's ids were
        // sent.
        inbox.findViewById(R.id.button_markall).performClick();
        TestSupport.waitFor(() -> label(inbox, R.id.button_message_type_courtesy).equals("Courtesy"));
        assertTrue(state(ENTER).optBoolean("Read") && state(AT_GATE).optBoolean("Read"));
        assertEquals("General (1)", label(inbox, R.id.button_message_type_general));
    }

    @Test
    public void openingAMessageSendsItsReadReceiptAndTheChosenResponse() {
        tapRow(openInbox(R.id.button_message_type_courtesy), "Visitor at the gate");
        MessageActivity opened = TestSupport.next(main, MessageActivity.class);
        View screen = opened.getWindow().getDecorView();
        // Opening the message is enough to send its read receipt.
        TestSupport.waitFor(() -> state(AT_GATE).optBoolean("Read"));
        assertTrue(label(screen, R.id.tv_body).startsWith("Bright Plumbing is at the Main Gate"));
        // btn_yes carries the message's response option text.
        assertEquals("Grant Access", label(screen, R.id.btn_yes));

        // Choosing it shows a confirmation label, 'Access Granted', but the server stores the
        // option text 'Grant Access'.
        opened.findViewById(R.id.btn_yes).performClick();
        TestSupport.waitFor(() -> opened.findViewById(R.id.tv_response_selected).getVisibility() == View.VISIBLE);
        assertEquals("Access Granted", label(screen, R.id.tv_response_selected));
        assertEquals("Grant Access", state(AT_GATE).optString("ResponseOptionSelected"));
    }

    @Test
    public void aMessageShowsTheEstatesJpegBanner() throws Exception {
        // Points the estate's banner at a JPEG on the same server by replacing '/api/' in the base
        // URL with the image path.
        server.settings("oakridge").put("BannerImageURL", server.baseUrl().replace("/api/", "/info/pool.jpg"));
        tapRow(openInbox(R.id.button_message_type_general), "Water outage");
        MessageActivity opened = TestSupport.next(main, MessageActivity.class);
        ImageView banner = opened.findViewById(R.id.iv_banner);
        // The banner view is visible before its image has arrived.
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Picasso hands its decoded images over in batches, 200 ms apart.
        TestSupport.waitFor(() -> {
            // Each poll moves the main looper clock 200 ms ahead so the delayed batches get
            // delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return banner.getDrawable() instanceof BitmapDrawable;
        });
    }

    @Test
    public void aDateInAMessageOffersACalendarEntryAtThatDateAndTime() throws Exception {
        // The server's OUTAGE body is changed before the app opens it, so the text holds a date
        // and time that the app turns into a clickable span.
        message(OUTAGE).put("Body", "The water supply is cut on 2030-06-12 12:30 for four hours.");
        tapRow(openInbox(R.id.button_message_type_general), "Water outage");
        MessageActivity opened = TestSupport.next(main, MessageActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        TextView body = opened.findViewById(R.id.tv_body);
        ((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class)[0].onClick(body);
        // The first clickable span is the date; tapping it opens an action sheet dialog whose
        // decor view is kept, because getLatestDialog returns the time picker once that opens.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();

        sheet.findViewById(R.id.btnDateEventActionSheetShowCalender).performClick();
        TimePicker time = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TimePicker.class);
        // The picker starts at 12:30, the time from '2030-06-12 12:30'.
        assertEquals(12, (int) time.getCurrentHour());
        assertEquals(30, (int) time.getCurrentMinute());

        // Creating the event starts an ACTION_INSERT activity with no recurrence rule.
        sheet.findViewById(R.id.btnDateEventActionSheetCreateEvent).performClick();
        Intent event = shadowOf(opened).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        // The expected begin time is computed by parsing the same text in the default time zone
        // rather than being a fixed number of milliseconds.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2030-06-12 12:30").getTime(),
                event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertFalse(event.hasExtra(CalendarContract.Events.RRULE));
    }

    @Test
    public void aPushSavesItsTokenAndPostsANotificationThatOpensItsMessage() {
        Context app = RuntimeEnvironment.getApplication();
        // A default FirebaseApp is initialised before the messaging service is built, with minimal
        // option values the builder accepts.
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setProjectId("test").setApiKey("test").build());
        PushNotificationService service = Robolectric.buildService(PushNotificationService.class).create().get();
        // The token is saved as 'fcm_' plus the token under PushToken in 'appdata', and
        // sentTokenToServer is set in the default preferences.
        service.onNewToken("token-1");
        assertEquals("fcm_token-1", app.getSharedPreferences("appdata", 0).getString("PushToken", null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));

        // A data-only message carrying the GUID, title, text and the file name of a sound.
        service.onMessageReceived(new RemoteMessage.Builder("to").setMessageId("m-1")
                .addData("ContactMessageGuid", OUTAGE).addData("title", "Water outage")
                .addData("message", "The water supply is cut tomorrow.").addData("sound", "visitor_long.wav").build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The sound 'visitor_long.wav' is set on the 'openitem' channel as a raw resource URI
        // without its extension.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Water outage", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Uri.parse("android.resource://com.galvanix.accesscontrol/raw/visitor_long"),
                manager.getNotificationChannel("openitem").getSound());

        // The notification's PendingIntent holds the GUID as MESSAGE_GUID_EXTRA; launching
        // MainActivity with it opens MessageActivity for that message and sends its read receipt.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OUTAGE, tapped.getStringExtra("MESSAGE_GUID_EXTRA"));
        MainActivity started = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        MessageActivity opened = TestSupport.next(started, MessageActivity.class);
        TestSupport.waitFor(() -> state(OUTAGE).optBoolean("Read"));
        assertEquals("Water outage", label(opened.getWindow().getDecorView(), R.id.tv_subject));
    }
}
