/*
 * doInBackground, off the main thread, formats the request into requestText and writes the file,
 * returning it or null on failure. onPostExecute then runs on the main thread and reads
 * requestText and that file to build the send intent, so the two steps pass data through that
 * field and the return value.
 */
package com.galvanix.accesscontrol.modules.registration.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.modules.registration.models.SupportViewModel;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Writes a support request (cellphone, estate, unit, message, contact name), and the app's log
 * buffer when asked, to filesDir/fileName, then opens the e-mail chooser with that file attached,
 * addressed to support and the additional addresses. The chooser's result returns to the activity
 * with SupportViewModel.REQUEST_CODE_SUPPORT_EMAIL.
 */
public class EmailTask extends AsyncTask<String, Void, File> {
    private static final String TAG = "EmailTask";
    private static final String SUPPORT_EMAIL = "support@helpdesk.example";

    private final Activity activity;
    private final String filesDir;
    private final String fileName;
    private final String subject;
    private final Boolean includeLogs;
    private final ArrayList<String> additionalEmails;
    private String requestText;

    public EmailTask(Activity activity, String filesDir, String fileName, String subject, Boolean includeLogs, ArrayList<String> additionalEmails) {
        this.activity = activity;
        this.filesDir = filesDir;
        this.fileName = fileName;
        this.subject = subject;
        this.includeLogs = includeLogs;
        this.additionalEmails = additionalEmails;
    }

    @Override
    protected File doInBackground(String... params) {
        // Pads to five slots so that fewer or null params become empty strings: with two params,
        // values[2] to values[4] are empty. The format string then takes them with the contact
        // name first.
        String[] values = new String[5];
        for (int i = 0; i < values.length; i++) {
            values[i] = (i < params.length && params[i] != null) ? params[i] : "";
        }
        // values: cellphone, estate, unit, message, contact name
        requestText = activity.getString(R.string.support_request_text, values[4], values[0], values[1], values[2], values[3]);

        File file = new File(filesDir, fileName);
        // The writer creates or truncates the file and is closed before the file is returned, so
        // the attachment is complete; a failure to open it lands in the outer catch.
        try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
            out.println(requestText);
            if (Boolean.TRUE.equals(includeLogs)) {
                out.println();
                try {
                    // -d dumps the current log buffer and exits rather than following it; -v time
                    // puts a timestamp on each line.
                    Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
                    // The \A delimiter makes next return the whole output as one token; hasNext is
                    // false when logcat wrote nothing.
                    Scanner scanner = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A");
                    out.print(scanner.hasNext() ? scanner.next() : "");
                } catch (Exception e) {
                    out.println("(log buffer not available: " + e + ")");
                }
            }
            return file;
        } catch (Exception e) {
            Log.e(TAG, "Could not write " + file.getPath(), e);
            // Null makes onPostExecute send the request without an attachment.
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        ArrayList<String> recipients = new ArrayList<>();
        recipients.add(SUPPORT_EMAIL);
        if (additionalEmails != null) {
            recipients.addAll(additionalEmails);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, recipients.toArray(new String[0]));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, requestText);
        // Without the file the request still goes out in the text.
        if (file != null) {
            // The authority must match a FileProvider declared in the manifest whose paths cover
            // filesDir; otherwise getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the app that handles the intent read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.support_email_chooser)), SupportViewModel.REQUEST_CODE_SUPPORT_EMAIL);
    }
}
