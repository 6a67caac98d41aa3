/*
 * Robolectric tests for the Remotes tab's RemoteFragment, against a server that keeps each
 * resident's remotes as one string of comma-separated entries, each holding a description, an
 * image and a code separated by "|". openRemotes registers a number, starts the app, waits for the
 * estate's contact details and selects the Remotes tab. scanned gives the fragment a scan result
 * directly, without the scanner screen. The tests check the listed rows against the stored string
 * after a tap, an add, a rejected code and a delete, and check that one estate's resident cannot
 * add.
 */
package com.galvanix.accesscontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.fragments.RemoteFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.EstateServer;

/** Issue 10: gate remotes, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class RemotesTest {
    /**
     * The server's starting value; assertions append to or cut from it to show what changed.
     */
    private static final String STORED = "Main gate|hand-gesture.png|@OR-GATE-001,Garage|hand-gesture.png|@OR-GARAGE-012";
    private EstateServer server;
    private MainActivity main;
    private RemoteFragment remotes;
    private ListView list;

    /** The resident starts the app and opens Remotes once the contact details are in. */
    private void openRemotes(String number) {
        server = TestSupport.server();
        TestSupport.registeredAs(number);
        main = TestSupport.startApp();
        // The tab is chosen only after the SOS medical number has arrived.
        TestSupport.waitFor(() -> AppData.getInstance().getMobileAppSOSMedicalNumber().length() > 0);
        TabLayout tabs = main.findViewById(R.id.tabs);
        // The Remotes tab is found by its title rather than by a fixed position.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (main.getString(R.string.main_tab_remotes).contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        TestSupport.idle();
        // The fields hold the fragment and the list that the row helper reads.
        remotes = (RemoteFragment) main.getSupportFragmentManager().findFragmentById(R.id.tab_content);
        list = remotes.getView().findViewById(R.id.lstRemoteEvents);
    }

    private String row(int position) {
        // Each row's description is in its R.id.text view.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text)).getText().toString();
    }

    /** The scanner (the host) hands its result back to the fragment. */
    private void scanned(String code) {
        // Sends the result in the shape the scanner returns it: IntentIntegrator's request code
        // with the code under Intents.Scan.RESULT.
        remotes.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
        TestSupport.idle();
    }

    @Test
    public void listsTheStoredRemotesAndATapPulsesThatRemote() throws Exception {
        openRemotes(TestSupport.RESIDENT);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Main gate", row(0));
        assertEquals("Garage", row(1));

        // Tapping row 1 pulses that remote; the server records its code as the first pulse.
        shadowOf(list).performItemClick(1);
        TestSupport.waitFor(() -> server.pulses().length() > 0);
        assertEquals("@OR-GARAGE-012", server.pulses().getJSONObject(0).getString("Barcode"));
    }

    @Test
    public void aScannedRemoteWithAChosenDescriptionIsSavedAndListed() {
        openRemotes(TestSupport.RESIDENT);
        // With the camera permission granted, the add button starts the scanner at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        remotes.getView().findViewById(R.id.btnRemoteAddEvent).performClick();
        assertEquals(CaptureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        scanned("@OR-POOL-021");
        // The new entry is appended to the stored string with the chosen description.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // "Garage Door"
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);  // reloaded once the server answers
        assertEquals(STORED + ",Garage Door|hand-gesture.png|@OR-POOL-021", server.remotes(TestSupport.RESIDENT));
        assertEquals("Garage Door", row(2));

        // "Specify" asks for free text, which may hold the list's separators.
        scanned("@OR-POOL-022");
        // Item 4 is "Specify", which opens a text field in the dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Pool, back|side");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 4);
        // Commas and pipes in the text each become a space: "Pool, back|side" turns into "Pool
        // back side", with two spaces where the comma stood before a space.
        assertEquals("Pool  back side", row(3));
    }

    @Test
    public void aCodeWithoutTheAtSignIsNotSupported() {
        openRemotes(TestSupport.RESIDENT);
        // A code without a leading "@" is rejected with a message, and the stored string is left
        // as it was.
        scanned("6001234567890");
        assertEquals("Barcode not supported: 6001234567890",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(STORED, server.remotes(TestSupport.RESIDENT));
    }

    @Test
    public void aConfirmedDeleteRemovesTheRemoteOnTheServer() {
        openRemotes(TestSupport.RESIDENT);
        // Edit mode shows a delete button on each row.
        remotes.getView().findViewById(R.id.btnRemoteEditEvent).performClick();
        TestSupport.idle();
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, first.findViewById(R.id.button_delete).getVisibility());
        first.findViewById(R.id.button_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming deletes the first entry on the server, and the list reloads to one row.
        TestSupport.waitFor(() -> !server.remotes(TestSupport.RESIDENT).contains("@OR-GATE-001") && list.getAdapter().getCount() == 1);
        assertEquals("Garage|hand-gesture.png|@OR-GARAGE-012", server.remotes(TestSupport.RESIDENT));
        assertEquals("Garage", row(0));
    }

    @Test
    public void readOnlyEstateHidesAdding() {
        // This resident's estate lists one remote and hides both the add button and its container.
        openRemotes("0761112222");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, remotes.getView().findViewById(R.id.btnRemoteAddEvent).getVisibility());
        assertEquals(View.GONE, remotes.getView().findViewById(R.id.add_container).getVisibility());
    }
}
