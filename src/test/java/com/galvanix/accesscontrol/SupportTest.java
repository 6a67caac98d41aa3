/*
 * Tests the support request form that an expired member reaches from the expired dialog.
 * supportForm seeds the shared server with an expired resident, starts the app, presses the
 * positive button on the first dialog (raised by the Bookings tab) and starts the SupportActivity
 * that MainActivity asked for. The helpers type into the form's fields, idling after each, and
 * read errors from the TextInputLayout containers. Each test then checks the form's validation or
 * the e-mail intent it builds on Send.
 */
package com.galvanix.accesscontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.galvanix.accesscontrol.modules.registration.SupportActivity;
import com.galvanix.accesscontrol.modules.registration.models.SupportViewModel;
import com.google.android.material.textfield.TextInputLayout;

import androidx.lifecycle.ViewModelProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.server.EstateServer;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    private MainActivity main;

    /** An expired member opens Bookings, presses the expired dialog's e-mail support, and gets the form MainActivity starts. */
    private SupportActivity supportForm() throws Exception {
        EstateServer server = TestSupport.server();
        TestSupport.registeredAs(TestSupport.RESIDENT);
        server.resident(TestSupport.RESIDENT).put("Expired", true);
        main = TestSupport.startApp();
        // Any dialog is taken here because the Bookings tab's reply is the first to raise one; the
        // next line checks that it is the EXPIRED one.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(EstateServer.EXPIRED, shadowOf(expired).getMessage().toString());
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // TestSupport.next checks that MainActivity's last started intent names SupportActivity
        // and builds the form from that intent, so the form receives its extras.
        SupportActivity form = TestSupport.next(main, SupportActivity.class);
        TestSupport.idle();
        return form;
    }

    private static void type(SupportActivity form, int field, String text) {
        ((TextView) form.findViewById(field)).setText(text);
        TestSupport.idle();
    }

    /** Types the estate and waits for its debounced check (the estate directory search, refused by the licensing server). */
    private static void typeEstate(SupportActivity form, String estate) {
        type(form, R.id.etEstateComplex, estate);
        // The provider returns the view model the activity itself holds, since both use the
        // activity as owner, so its filter message is the one the form sets.
        SupportViewModel model = new ViewModelProvider(form).get(SupportViewModel.class);
        // A non-empty filter message marks that the debounced check has finished, so Send is
        // judged with the check's result in place.
        TestSupport.waitFor(() -> !model.mFilterMessage.isEmpty());
    }

    private static CharSequence error(SupportActivity form, int container) {
        return ((TextInputLayout) form.findViewById(container)).getError();
    }

    @Test
    public void expiredDialogsEmailSupportOpensTheFormWithItsSubject() throws Exception {
        SupportActivity form = supportForm();
        String subject = main.getString(R.string.app_name) + " - " + main.getString(R.string.registration_request) + " - " + EstateServer.EXPIRED;
        assertEquals(subject, ((TextView) form.findViewById(R.id.etSubject)).getText().toString());
        assertTrue(((TextView) form.findViewById(R.id.etMessage)).getText().toString().startsWith("Contact number: " + TestSupport.RESIDENT));
    }

    @Test
    public void anEmptyMessageIsTheFirstProblemShown() throws Exception {
        SupportActivity form = supportForm();
        type(form, R.id.etMessage, "");
        type(form, R.id.etContactNumber, "12");
        form.findViewById(R.id.btnSend).performClick();
        // Both the message and the number are bad, yet only the message error is set, so
        // validation reports the message first and stops there.
        assertEquals("Message is a required field.", String.valueOf(error(form, R.id.message_container)));
        assertNull(error(form, R.id.contact_number_container));
    }

    @Test
    public void anInvalidNumberIsShown() throws Exception {
        SupportActivity form = supportForm();
        // The estate is typed and checked first, so that the number is the only problem left.
        typeEstate(form, "Oakridge Estate");
        type(form, R.id.etContactNumber, "12345");
        form.findViewById(R.id.btnSend).performClick();
        assertNull(error(form, R.id.estate_container));
        assertEquals("Invalid Contact Number.", String.valueOf(error(form, R.id.contact_number_container)));
        assertNull(shadowOf(form).peekNextStartedActivity());
    }

    @Test
    public void aValidFormOpensTheEmailAppWithTheRequestFileAttached() throws Exception {
        SupportActivity form = supportForm();
        type(form, R.id.etContactName, "Thandi Mokoena");
        type(form, R.id.etContactNumber, "082 123 4567");
        typeEstate(form, "Oakridge Estate");
        type(form, R.id.etUnitStandNumber, "A12");
        form.findViewById(R.id.btnSend).performClick();
        // The started activity is awaited rather than checked at once, because Send may finish its
        // work off the main thread.
        TestSupport.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);

        // The form starts a chooser for a result, and the e-mail intent sits inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@helpdesk.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(((TextView) form.findViewById(R.id.etSubject)).getText().toString(), email.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri attached = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment URI's last segment is taken as a file name directly under the form's
        // files folder, so the request file must be written there.
        File file = new File(form.getFilesDir(), attached.getLastPathSegment());
        String request = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The file holds each form field on its own line, then a blank line, then the message,
        // which starts with the member's contact number; the content doubles as the failure
        // message.
        assertTrue(request, request.startsWith("Name: Thandi Mokoena\nContact number: 082 123 4567\nEstate/Complex: Oakridge Estate\nUnit/Stand: A12\n\nContact number: " + TestSupport.RESIDENT));
    }
}
