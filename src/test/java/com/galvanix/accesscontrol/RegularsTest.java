/*
 * Robolectric tests for the regulars list in VisitorFragment, checked against the estate server's
 * data for TestSupport.RESIDENT. Each test calls registered() first, which creates the server and
 * registers the resident. regularsTab then starts the app, selects the Regulars tab and waits for
 * the server's two regulars to load. The row helpers read the list by rendering adapter views, and
 * regular finds a server record by its PersonIdentifier. The tests cover searching, adding from
 * possible visitors, deleting, removing a schedule, pre-booking and booking a prospective visitor,
 * and compare the list's rows with the server's arrays after each.
 */
package com.galvanix.accesscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.controls.regulars.ProspectiveVisitorActivity;
import com.galvanix.accesscontrol.controls.regulars.VisitorScheduleActivity;
import com.galvanix.accesscontrol.fragments.VisitorFragment;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import standin.server.EstateServer;

@RunWith(RobolectricTestRunner.class)
public class RegularsTest {
    /**
     * Set by registered(); the tests read and change the server's JSON directly.
     */
    private EstateServer server;
    /**
     * Set by regularsTab or by a test that starts the app itself.
     */
    private MainActivity main;

    private void registered() {
        server = TestSupport.server();
        TestSupport.registeredAs(TestSupport.RESIDENT);
    }

    /** The app started as the resident, on its Regulars tab with the server's regulars loaded. */
    private VisitorFragment regularsTab() {
        // The app must start after registered() so that it opens as the resident.
        main = TestSupport.startApp();
        TabLayout tabs = main.findViewById(R.id.tabs);
        // The check waits for more than two tabs before asserting that the second is Regulars.
        TestSupport.waitFor(() -> tabs.getTabCount() > 2);
        assertEquals(main.getString(R.string.main_tab_regulars), String.valueOf(tabs.getTabAt(1).getText()));
        tabs.getTabAt(1).select();
        TestSupport.idle();
        // The selected tab's fragment sits in the tab_content container.
        VisitorFragment fragment = (VisitorFragment) main.getSupportFragmentManager().findFragmentById(R.id.tab_content);
        // Two rows are the server's starting regulars.
        TestSupport.waitFor(() -> rows(fragment.lstRegularsEvents) == 2);
        return fragment;
    }

    private static int rows(ListView list) {
        // Returns -1 while no adapter is set, so a list that has not loaded differs from an empty
        // one and waiting on a count does not throw.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    private static String row(ListView list, int i) {
        // Renders the row with no recycled view; each row view is expected to be a TextView.
        return ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * A linear search that returns the first regular with this identifier, or null if none
     * matches.
     */
    private static JSONObject regular(JSONArray regulars, String personIdentifier) {
        for (int i = 0; i < regulars.length(); i++) {
            if (regulars.optJSONObject(i).optString("PersonIdentifier").equals(personIdentifier)) {
                return regulars.optJSONObject(i);
            }
        }
        return null;
    }

    private void typeKeys(TextView field, String text) {
        for (char c : text.toCharArray()) {
            // The key code is an offset from KEYCODE_A, so 'g' gives KEYCODE_A + 6, which is
            // KEYCODE_G; only lowercase a to z map to their own keys.
            int code = KeyEvent.KEYCODE_A + (c - 'a');
            // A down and an up event are sent for each character, as a keyboard would send them.
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        TestSupport.idle();
    }

    @Test
    public void listShowsTheServersRegularsAndSearchesThemByTypedKeys() {
        registered();
        VisitorFragment fragment = regularsTab();
        assertEquals(2, server.regulars(TestSupport.RESIDENT).length());
        // A row shows the name and then, on the next line, the number.
        assertTrue(row(fragment.lstRegularsEvents, 0).startsWith("Sipho Ndlovu\n0825550101"));
        assertTrue(row(fragment.lstRegularsEvents, 1).startsWith("Grace Molefe"));

        // Key events rather than setText exercise the search field's key handling; "grace" leaves
        // one match.
        typeKeys(fragment.getView().findViewById(R.id.et_search), "grace");
        TestSupport.waitFor(() -> rows(fragment.lstRegularsEvents) == 1);
        assertTrue(row(fragment.lstRegularsEvents, 0).startsWith("Grace Molefe"));
    }

    @Test
    public void addingAPossibleVisitorMovesThemIntoTheList() {
        registered();
        VisitorFragment fragment = regularsTab();
        // The add button opens a choice dialog; item 1 opens the list of possible visitors, which
        // starts with two entries.
        fragment.btnRegularsAddEvent.performClick();
        TestSupport.idle();
        shadowOf(latestDialog()).clickOnItem(1);
        TestSupport.waitFor(() -> rows(fragment.lstRegularsPossibleListEvents) == 2);

        ((CheckBox) fragment.lstRegularsPossibleListEvents.getAdapter().getView(0, null, fragment.lstRegularsPossibleListEvents)).performClick();
        fragment.btnRegularsPossibleListOk.performClick();
        TestSupport.waitFor(() -> rows(fragment.lstRegularsEvents) == 3);
        assertTrue(row(fragment.lstRegularsEvents, 2).startsWith("Pieter Botha"));
        assertTrue(fragment.viewRegularsList.isShown());
        // On the server the regular is added and removed from the possible visitors, three and
        // one.
        assertEquals(3, server.regulars(TestSupport.RESIDENT).length());
        assertEquals(1, server.possibleFavorites(TestSupport.RESIDENT).length());
    }

    @Test
    public void deletingTwoInDeleteModeFromBookingsRemovesBothOnTheServer() throws Exception {
        registered();
        // With the Regulars tab hidden in the estate's settings, the regulars are reached from a
        // button on Bookings and the fragment is found by tag instead.
        server.settings("oakridge").put("MobileAppRegularsTabHidden", true);
        main = TestSupport.startApp();
        TestSupport.waitFor(() -> main.findViewById(R.id.btnBookingsRegulars).isShown());
        main.findViewById(R.id.btnBookingsRegulars).performClick();
        TestSupport.idle();
        VisitorFragment fragment = (VisitorFragment) main.getSupportFragmentManager().findFragmentByTag("VisitorFragment");
        TestSupport.waitFor(() -> rows(fragment.lstRegularsEvents) == 2);

        // Edit mode turns a row click into a selection; both rows are selected before Delete.
        fragment.btnEditVisitors.performClick();
        ListView list = fragment.lstRegularsEvents;
        list.getAdapter().getView(0, null, list).performClick();
        list.getAdapter().getView(1, null, list).performClick();
        fragment.btnDeleteVisitors.performClick();
        // After deletion the server holds one regular with a null Schedule.
        TestSupport.waitFor(() -> server.regulars(TestSupport.RESIDENT).length() == 1
                && server.regulars(TestSupport.RESIDENT).optJSONObject(0).isNull("Schedule"));
        // The list reloads to that one row and leaves edit mode, with the edit button shown again.
        TestSupport.waitFor(() -> rows(list) == 1 && fragment.btnEditVisitors.isShown());
        assertEquals("P-1001", server.regulars(TestSupport.RESIDENT).optJSONObject(0).getString("PersonIdentifier"));
        assertTrue(row(list, 0).startsWith("Sipho Ndlovu"));
    }

    @Test
    public void deletingWhileSearchedRemovesTheShownRegular() throws Exception {
        registered();
        VisitorFragment fragment = regularsTab();
        ListView list = fragment.lstRegularsEvents;
        ((TextView) fragment.getView().findViewById(R.id.et_search)).setText("grace");
        TestSupport.waitFor(() -> rows(list) == 1);
        fragment.btnEditVisitors.performClick();
        list.getAdapter().getView(0, null, list).performClick();
        fragment.btnDeleteVisitors.performClick();
        TestSupport.waitFor(() -> server.regulars(TestSupport.RESIDENT).length() == 1);
        // P-1001 stays on the server with its schedule, so the deletion reached the regular that
        // was shown.
        assertFalse(regular(server.regulars(TestSupport.RESIDENT), "P-1001").isNull("Schedule"));
    }

    @Test
    public void theScheduleScreenRemovesTheScheduleAndTheListReloads() throws Exception {
        registered();
        VisitorFragment fragment = regularsTab();
        ListView list = fragment.lstRegularsEvents;
        // The adapter is kept so that a reload can be detected as a new adapter object.
        Object loaded = list.getAdapter();
        // Tapping the first row opens the schedule screen for it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        VisitorScheduleActivity screen = TestSupport.next(main, VisitorScheduleActivity.class);
        screen.findViewById(R.id.btnScheduleRemove).performClick();
        TestSupport.waitFor(screen::isFinishing);
        // Remove clears the regular's schedule on the server and finishes the screen.
        assertTrue(regular(server.regulars(TestSupport.RESIDENT), "P-1001").isNull("Schedule"));

        // The screen's result code is passed back by hand, with no data intent.
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
        // A reload shows as a new adapter that again has two rows.
        TestSupport.waitFor(() -> list.getAdapter() != loaded && rows(list) == 2);
    }

    @Test
    public void preBookingAScheduledRegularSendsItsScheduleFields() throws Exception {
        registered();
        VisitorFragment fragment = regularsTab();
        // This is the server's own JSON object, so changes here are what the server holds; Tuesday
        // and AfterHours are set after the list has already loaded.
        JSONObject schedule = regular(server.regulars(TestSupport.RESIDENT), "P-1001").getJSONObject("Schedule");
        schedule.put("Tuesday", true).put("AfterHours", true);
        // The new booking will be at this index in the server's cases.
        int cases = server.cases(TestSupport.RESIDENT).length();

        ListView list = fragment.lstRegularsEvents;
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        VisitorScheduleActivity screen = TestSupport.next(main, VisitorScheduleActivity.class);
        // The screen shows the schedule loaded with the list, not the server's later change.
        assertTrue(((TextView) screen.findViewById(R.id.tvScheduleDetails)).getText().toString().contains("Monday, Wednesday, Friday"));
        screen.findViewById(R.id.btnSchedulePreBook).performClick();
        TestSupport.waitFor(screen::isFinishing);

        // Pre-booking sends the screen's schedule fields, which overwrite the server's Tuesday and
        // AfterHours and keep Monday.
        assertFalse(schedule.getBoolean("Tuesday"));
        assertFalse(schedule.getBoolean("AfterHours"));
        assertTrue(schedule.getBoolean("Monday"));
        JSONObject booked = server.cases(TestSupport.RESIDENT).getJSONObject(cases);
        // The booking's CaseID holds the same digits that are later shared.
        assertTrue(booked.getString("CaseID").contains("52841"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // After the screen finishes with RESULT_OK the main screen offers to share the PIN; item 2
        // starts a chooser whose wrapped intent carries those digits.
        assertEquals(main.getString(R.string.share_pin), shadowOf(latestDialog()).getTitle().toString());
        shadowOf(latestDialog()).clickOnItem(2);
        Intent shared = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("52841"));
    }

    @Test
    public void noPossibleVisitorsShowsItsMessage() {
        registered();
        JSONArray possible = server.possibleFavorites(TestSupport.RESIDENT);
        // Removing the higher index first keeps index 0 valid, so the possible visitors become
        // empty.
        possible.remove(1);
        possible.remove(0);
        VisitorFragment fragment = regularsTab();
        fragment.btnRegularsAddEvent.performClick();
        TestSupport.idle();
        shadowOf(latestDialog()).clickOnItem(1);
        // With nothing to add, the choice shows the no-previous-visitors message instead of the
        // list.
        TestSupport.waitFor(() -> shadowOf(latestDialog()).getMessage() != null
                && main.getString(R.string.no_previous_visitors).contentEquals(shadowOf(latestDialog()).getMessage()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Dismissing the message returns to the regulars, with the possible list hidden.
        assertTrue(fragment.viewRegularsList.isShown());
        assertFalse(fragment.viewRegularsPossibleList.isShown());
    }

    @Test
    public void aProspectiveVisitorIsBookedThroughThePinMessage() {
        registered();
        VisitorFragment fragment = regularsTab();
        int cases = server.cases(TestSupport.RESIDENT).length();
        // A future booking leaves its date behind; the prospective visitor is booked for now.
        AppData.getInstance().selectedCaseDate = new Date(System.currentTimeMillis() + 15L * 24 * 60 * 60 * 1000);
        fragment.btnRegularsAddEvent.performClick();
        TestSupport.idle();
        // Item 0 of the add dialog opens the prospective visitor screen.
        shadowOf(latestDialog()).clickOnItem(0);
        ProspectiveVisitorActivity screen = TestSupport.next(main, ProspectiveVisitorActivity.class);
        ((TextView) screen.findViewById(R.id.etProspectiveVisitorName)).setText("Noah Smith");
        ((TextView) screen.findViewById(R.id.etProspectiveVisitorNumber)).setText("0825550199");
        screen.findViewById(R.id.btnProspectiveVisitorBook).performClick();
        // Booking adds exactly one case on the server and finishes the screen.
        TestSupport.waitFor(() -> server.cases(TestSupport.RESIDENT).length() == cases + 1);
        assertTrue(screen.isFinishing());
        TestSupport.waitFor(() -> latestDialog() != null && main.getString(R.string.share_pin).contentEquals(shadowOf(latestDialog()).getTitle()));
        JSONObject booked = server.cases(TestSupport.RESIDENT).optJSONObject(cases);
        assertTrue(booked.toString().contains("0825550199"));
        // The case carries the visitor's number and is created today, not on the date chosen
        // above.
        assertTrue(TestSupport.createdOn(booked, new Date()));
    }
}
