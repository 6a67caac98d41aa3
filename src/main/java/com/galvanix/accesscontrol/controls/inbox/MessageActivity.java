/*
 * Shows one inbox message and lets the user act on it. The message comes either from a parcelable
 * extra or, when a GUID extra is given, from an HTTP fetch. In both cases initialiseView then
 * fills the layout: subject, body with tappable date stamps, date, attachment link, thumbnail, an
 * enter or exit watermark and an optional two-choice response bar. It ends by posting a read
 * receipt. mMessage is the shared state that every click handler reads. initialiseView must run
 * before showResponseOptionSelected, because it is what stores the response views in fields.
 * Tapping a date opens an action sheet that can prefill a calendar event, show a date picker or
 * copy the message; picking a response posts it and replaces the buttons with the server's answer.
 */
package com.galvanix.accesscontrol.controls.inbox;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.joanzapata.iconify.widget.IconTextView;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.controls.web.WebActivity;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.DialogHelper;
import com.galvanix.openitemsdk.helpers.DownloadHelper;
import com.galvanix.openitemsdk.helpers.ExceptionHelper;
import com.galvanix.openitemsdk.helpers.JSONHelper;
import com.galvanix.openitemsdk.helpers.PermissionHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

public class MessageActivity extends AppCompatActivity {

    /**
     * Used as the log and Crashlytics tag, and also logged as the screen name in onResume.
     */
    private static final String TAG = "MessageActivity";
    /**
     * Points at this instance from construction on; callbacks and the weak-reference helpers use
     * it as their Activity or Context.
     */
    private Activity _activity = this;
    /**
     * Assigned only in onCreate, so it is null before that; the calendar permission checks and the
     * date picker use it.
     */
    private Context _context;

    /**
     * The message being displayed; it stays null until the extra is read or the fetch callback
     * fills it.
     */
    private Message mMessage;
    /**
     * Set by initialiseView and later hidden by showResponseOptionSelected once a response is
     * known.
     */
    private RelativeLayout responseButtonsLayout;
    /**
     * Label that replaces the response buttons; set by initialiseView and filled by
     * showResponseOptionSelected.
     */
    private TextView tv_response_selected;

    /**
     * The grant and deny pairs are compared case-insensitively in showResponseOptionSelected:
     * "Grant Access" or "Access Granted" shows the granted label, and "Deny Access" or "Access
     * Denied" shows the denied one.
     */
    public static final String c_AccessDenied = "Access Denied";
    public static final String c_AccessGranted = "Access Granted";
    public static final String c_Pending_Approval = "Pending Approval";
    public static final String c_GrantAccess = "Grant Access";
    public static final String c_DenyAccess = "Deny Access";

    /**
     * Looks the root content view up again on every call and wraps it weakly, so the callback in
     * fetchMessage can show a notice without keeping the view alive.
     */
    public WeakReference<View> getWeakContentView()
    {
        View v = _activity.findViewById(android.R.id.content);
        return new WeakReference<>(v);
    }

    /**
     * Wraps the activity itself rather than the application context.
     */
    public WeakReference<Context> getWeakContext(){
        return new WeakReference<>(_activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If inflating the layout runs out of memory, the error is logged, a garbage collection is
        // hinted and the activity is finished.
        try {
            setContentView(R.layout.message_activity);
        } catch (OutOfMemoryError e) {
            Crashlytics.log(Log.ERROR, TAG, "Could not inflate view.");
            Crashlytics.logException(e);
            System.gc();
            finish();
        }

        _context = this;

        // Keeps the screen awake while the message is open; a failure here is only logged.
        try {
            View v = this.findViewById(android.R.id.content);
            v.setKeepScreenOn(true);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // There are two input modes: a non-empty MESSAGE_GUID_EXTRA triggers a network fetch, and
        // anything else falls back to the parcelable MESSAGE_EXTRA.
        Intent intent = getIntent();
        String messageGuid = intent.getStringExtra("MESSAGE_GUID_EXTRA");
        if (messageGuid != null && !messageGuid.isEmpty()) {
            Crashlytics.log(Log.DEBUG, TAG, "Received messageGuid: " + messageGuid);
            fetchMessage(messageGuid);
        }
        else {
            // Read the message content from the extras.
            try {
                // If the extra is absent, mMessage is null and the toString call below throws; the
                // catch then returns to the caller with the error flag set.
                mMessage = intent.getParcelableExtra("MESSAGE_EXTRA");
                Crashlytics.log(Log.DEBUG, TAG, "Received message: " + mMessage.toString());
                initialiseView();
            } catch (Exception ex) {
                Log.e(TAG, "Error reading message.", ex);

                // Return to main activity with error.
                Intent returnIntent = new Intent();
                // The result code is still RESULT_OK, so a caller can only tell failure from a
                // normal close by the ERROR extra.
                returnIntent.putExtra("ERROR", true);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The banner is refreshed on every resume, so changes in AppData show up after returning
        // to this screen.
        final ImageView iv_banner = this.findViewById(R.id.iv_banner);
        setBanner(iv_banner);
        Crashlytics.log(Log.INFO, TAG, "Setting screen name: " + TAG);
    }

    /**
     * Try to get the banner image from the AppData Singleton and set the image view
     * @param view The ImageView to display the banner
     */
    public void setBanner(ImageView view) {
        // When banners are switched off, the view is hidden with GONE and no click listener is
        // set; this is the only branch that tolerates a null view.
        if (!AppData.getInstance().shouldShowBannerImage()) {
            if (view != null) view.setVisibility(View.GONE);
            return;
        }

        final String bannerImageUrl = AppData.getInstance().getBannerImageURL();
        final String targetUrl = AppData.getInstance().getBannerTargetURL();

        if (bannerImageUrl != null && !bannerImageUrl.isEmpty())
        {
            view.setVisibility(View.VISIBLE);

            // The screen's pixel width is used below to size the non-GIF banner.
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            // Any URL whose text ends in "gif" goes through Glide's animated-GIF loader, and
            // everything else goes through Picasso.
            if (bannerImageUrl.endsWith("gif")) {
                try {
                    Glide.with(this).asGif().load(bannerImageUrl).into(view);
                } catch (Exception ex) {
                    Crashlytics.log(Log.ERROR, TAG, "setBanner as gif error: " + ex.getMessage());
                    Crashlytics.logException(ex);
                }
            }
            else {
                // The banner is scaled to full width at a 1080:137 ratio with integer division: a
                // 1080 px screen gives 1080x137, and a 720 px screen gives 720x91 (98640 / 1080 =
                // 91.3).
                Picasso.get()
                        .load(bannerImageUrl)
                        .resize(metrics.widthPixels, metrics.widthPixels * 137 / 1080)
                        .into(view);
            }
        }
        else // No banner URL, so don't show image.
        {
            // INVISIBLE keeps the banner's space in the layout, and the transparent resource
            // clears any image left from an earlier resume.
            view.setVisibility(View.INVISIBLE);
            view.setImageResource(android.R.color.transparent);
        }

        if (targetUrl != null && !targetUrl.isEmpty())
        {
            // A tap opens the target in the in-app WebActivity with request code 820. Only if that
            // activity cannot be started does it fall back to an external ACTION_VIEW browser
            // intent.
            view.setOnClickListener(v -> {

                Uri targetUri = Uri.parse(targetUrl);
                try {
                    Intent i = new Intent(_activity, WebActivity.class);
                    i.putExtra("TARGET_URL", targetUrl);
                    startActivityForResult(i, 820);
                } catch (ActivityNotFoundException e) {
                    // Fall back to an external browser.
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, targetUri);
                        startActivity(browserIntent);
                    } catch (Exception ex) {
                        Crashlytics.log(Log.ERROR, TAG, "Could not open banner: " + ex.getMessage());
                        Crashlytics.logException(ex);
                    }
                }
            });
        }
        else
        {
            // The no-op listener replaces any listener set on an earlier resume that had a target
            // URL.
            view.setOnClickListener( v -> {
                // Nothing.
            });
        }
    }

    /**
     * Static, so the value is shared by every instance of this activity; it is written when a
     * message with an attachment is shown.
     */
    private static String fileURL;

    /**
     * Fills every view from mMessage; it is called from onCreate or from the fetch callback. Any
     * exception that escapes the inner handlers goes to ExceptionHelper.handleException, and the
     * read receipt is sent last.
     */
    private void initialiseView()
    {
        try {
            final ImageView image = this.findViewById(R.id.iv_icon);
            final ImageView shareButton = this.findViewById(R.id.iv_share_message);
            final ImageView ivAccessEventIcon = this.findViewById(R.id.iv_watermark);

            final TextView tvSubject = this.findViewById(R.id.tv_subject);
            final TextView tvCreationDate = this.findViewById(R.id.tv_date);
            final TextView tvBody = this.findViewById(R.id.tv_body);
            final TextView tvLinkifyDate = this.findViewById(R.id.tv_linkifydate);

            final IconTextView tvFileURL = this.findViewById(R.id.tv_file);
            // These two lookups are kept in fields because showResponseOptionSelected needs them
            // after this method returns.
            tv_response_selected = this.findViewById(R.id.tv_response_selected);
            responseButtonsLayout = this.findViewById(R.id.response_buttons);

            tvSubject.setText(mMessage.subject);


            try {
                tvBody.setLinksClickable(true);

                // Make every "yyyy-MM-dd HH:mm" date in the body clickable.
                Pattern pattern = Pattern.compile("[0-9]{4}-(0[1-9]|1[0-2])-(0[1-9]|[1-2][0-9]|3[0-1]) (2[0-3]|[01][0-9]):[0-5][0-9]", Pattern.DOTALL);
                Matcher matcher = pattern.matcher(mMessage.body);

                // The spannable wraps the same body text the matcher scans, so matcher offsets
                // line up with span positions.
                SpannableString str = new SpannableString(mMessage.body);

                while(matcher.find())
                {
                    // Captured for each match, so every span opens the menu with its own date
                    // text.
                    String dateEvent = matcher.group();


                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            // use this to change the link color
                            ds.setColor(getResources().getColor(R.color.blue));
                            // toggle below value to enable/disable
                            // the underline shown below the clickable text
                            ds.setUnderlineText(true);
                        }

                        @Override
                        public void onClick(View widget) {
                            // Passes the whole message and the tapped date string to the action
                            // sheet.
                            ShowCalenderMenu(_activity,mMessage,dateEvent);
                        }
                    };

                    // The span runs from the match start for the length of the match, which is the
                    // same as matcher.end(). The exclusive flags keep text inserted at either edge
                    // outside the link.
                    int index=matcher.start();

                    str.setSpan(clickableSpan, index, index + matcher.group().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }



                tvBody.setText(str);
                // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
                tvBody.setMovementMethod(LinkMovementMethod.getInstance());
            }
            catch (Exception ex)
            {
                // Any failure while linking dates is reported silently, and the rest of the view
                // still gets filled.
                ExceptionHelper.handleExceptionSilent(this, ex);
            }

            shareButton.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            // The share text is subject, formatted date and body joined by spaces, plus an "Open:"
            // line when there is a usable file URL.
            shareButton.setOnClickListener(view -> {
                // "kk" is the 1-24 hour field of DateFormat, so midnight prints as 24.
                final CharSequence sDate = DateFormat.format("EEEE yyyy-MM-dd kk:mm", mMessage.creationDate);
                String sharingBody = mMessage.subject + " " + sDate + " " + mMessage.body;

                // The literal text "null" is treated the same as a missing or empty URL.
                if (mMessage.fileURL != null && !mMessage.fileURL.equals("null") && !mMessage.fileURL.isEmpty()) {
                    sharingBody += "\nOpen: " + mMessage.fileURL;
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, sharingBody);

                // An empty thumbnail or one ending in ".png" gives a text-only share. Otherwise
                // the displayed icon is rendered and attached as an image.
                if(mMessage.thumbnail.isEmpty() || mMessage.thumbnail.endsWith(".png")){
                    intent.setType("text/plain");
                }else{
                    // Share the displayed icon as an image from the cache directory.
                    Bitmap bitmap = Bitmap.createBitmap(image.getWidth(),image.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    image.draw(canvas);

                    try{
                        // The image always goes to images/image.png under the cache directory, so
                        // each share overwrites the previous file.
                        File f = new File(OpenItemSDK.getContext().getCacheDir(), "images");
                        f.mkdirs();
                        FileOutputStream out = new FileOutputStream(f + "/image.png");

                        if (bitmap != null) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);

                            out.close();
                        }
                    }catch(IOException e){
                        e.printStackTrace();
                    }

                    File imagePath = new File(OpenItemSDK.getContext().getCacheDir(), "images");
                    File newFile = new File(imagePath, "image.png");
                    // The authority is the package name plus ".fileprovider", which has to match a
                    // FileProvider declared for the app, or getUriForFile throws.
                    Uri imageUri = FileProvider.getUriForFile(OpenItemSDK.getContext(), OpenItemSDK.getContext().getApplicationContext().getPackageName() + ".fileprovider", newFile);
                    if (imageUri != null) {
                        intent.setAction(Intent.ACTION_SEND);
                        // The read grant lets the receiving app open the content URI without its
                        // own storage permission.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(imageUri, getContentResolver().getType(imageUri));
                        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    }
                }

                // The chooser is titled from a string resource.
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_mesage_activity_name)));
            });

            tvCreationDate.setText(DateFormat.format("EEEE yyyy-MM-dd kk:mm", mMessage.creationDate));


            if (mMessage.fileURL != null && !mMessage.fileURL.equals("null") && !mMessage.fileURL.isEmpty()) {

                // Kept in the static field before the file name is extracted from it.
                fileURL = mMessage.fileURL;

                String[] exploded;
                // The name is whatever follows the last "=" if the URL has one, and otherwise the
                // last path segment. For example "?name=Report.pdf" gives "Report.pdf", and
                // "files/a%20b.pdf" gives "a b.pdf" after decoding.
                if (fileURL.contains("=")) exploded = fileURL.split("=");
                else exploded = fileURL.split("/");
                String fileName = exploded[exploded.length-1];
                try {
                    // URLDecoder already turns "+" into a space. The replace below also turns
                    // decoded "%2B" into a space: "a%2Bb.pdf" becomes "a+b.pdf", then "a b.pdf".
                    fileName = URLDecoder.decode(fileName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Could not decode file URL.", e);
                }
                final String finalFilename = fileName.replace("+", " ");
                String fileLabel = finalFilename;
                // The extension is swapped for an Iconify token that IconTextView draws as an
                // icon, so "Report.pdf" shows as "Open Report" followed by a PDF icon.
                if (fileLabel.endsWith(".pdf")) fileLabel = fileLabel.replace(".pdf", " {fa-file-pdf-o}");
                if (fileLabel.endsWith(".png")) fileLabel = fileLabel.replace(".png", " {fa-file-picture-o}");
                if (fileLabel.endsWith(".jpg")) fileLabel = fileLabel.replace(".jpg", " {fa-file-picture-o}");

                tvFileURL.setVisibility(View.VISIBLE);
                tvFileURL.setText("Open " + fileLabel);

                final String url = fileURL;
                tvFileURL.setOnClickListener(view -> {
                    // The download runs only when DownloadHelper reports that permission is
                    // already in place; otherwise this tap does nothing further here.
                    if (DownloadHelper.checkDownloadPermission(this, this)) {
                        DownloadHelper.downloadFileFromURL(this, url, finalFilename);
                    }
                });
            }
            else {
                // no file URL
                tvFileURL.setVisibility(View.GONE);
            }

            // Set the logo.
            int defaultDrawable = R.drawable.mail;
            // Enter and Exit messages, matched case-insensitively, use a portrait placeholder
            // instead of the mail icon.
            if (mMessage.messageType.equalsIgnoreCase("Enter") || mMessage.messageType.equalsIgnoreCase("Exit")) {
                defaultDrawable = R.drawable.missing_profile_portrait;
            }

            // A non-empty thumbnail is loaded with the default drawable as placeholder; an empty
            // one shows the default drawable directly.
            if (!mMessage.thumbnail.isEmpty()) {
                Glide.with(image.getContext()).load(mMessage.thumbnail).placeholder(defaultDrawable).into(image);
            }
            else {
                Glide.with(image.getContext()).load(defaultDrawable).into(image);
            }

            // Tapping the icon opens the thumbnail URL in a zoomable dialog.
            image.setOnClickListener(view -> {
                // Show the logo zoomed
                DialogHelper.showZoomableImageDialog(mMessage.thumbnail,null,MessageActivity.this);
            });

            // Check for access control event icon watermark.
            if (mMessage.messageType.equalsIgnoreCase(getResources().getString(R.string.enter)))
            {
                Glide.with(ivAccessEventIcon.getContext()).load(R.drawable.enter_big).into(ivAccessEventIcon);
                ivAccessEventIcon.setVisibility(View.VISIBLE);
            }
            else if (mMessage.messageType.equalsIgnoreCase(getResources().getString(R.string.exit_en)))
            {
                Glide.with(ivAccessEventIcon.getContext()).load(R.drawable.exit_big).into(ivAccessEventIcon);
                ivAccessEventIcon.setVisibility(View.VISIBLE);
            }
            else {
                // Clearing the image as well as hiding it stops a previous watermark from showing
                // if the view is reused.
                ivAccessEventIcon.setImageResource(android.R.color.transparent);
                ivAccessEventIcon.setVisibility(View.INVISIBLE);
            }

            // Response options are a pipe-separated list whose first two entries become the two
            // buttons, for example "Grant Access|Deny Access". If a selection is already recorded,
            // the label is shown instead of buttons.
            if(!StringHelper.isNullOrEmpty(mMessage.responseOptions))
            {
                RelativeLayout responseLayout = this.findViewById(R.id.response_buttons);

                if(StringHelper.isNullOrEmpty(mMessage.responseOptionSelected))
                {
                    // The pipe is escaped because String.split takes a regular expression, in
                    // which a bare "|" means alternation.
                    String[] responseButtonNames = mMessage.responseOptions.split("\\|");

                    responseLayout.setVisibility(View.VISIBLE);

                    Button btnYes = this.findViewById(R.id.btn_yes);
                    Button btnNo = this.findViewById(R.id.btn_no);

                    btnYes.setText(responseButtonNames[0]);
                    btnNo.setText(responseButtonNames[1]);

                    // Each button sends its own label text as the chosen response.
                    btnYes.setOnClickListener(view -> sendResponse(responseButtonNames[0]));

                    btnNo.setOnClickListener(view -> sendResponse(responseButtonNames[1]));
                }
                else
                {
                    showResponseOptionSelected(mMessage.responseOptionSelected);
                }
            }

            // Sent only after the view has been filled; a failure here is logged and not shown to
            // the user.
            try {
                sendReadReceipt(mMessage.messageGuid);
            }catch (Exception ex){
                Crashlytics.log(Log.ERROR, TAG, "Could not send read receipt.");
                Crashlytics.logException(ex);
            }

        } catch (Exception ex)
        {
            ExceptionHelper.handleException(this, ex);
        }
    }

    /**
     * Builds a bottom action sheet for one tapped date. Create, show and copy are wired only if
     * their buttons exist in the layout, and Cancel dismisses the sheet if it is showing.
     */
    private void ShowCalenderMenu(final Activity currActivity,final Message currMessage, final String messageDate)
    {
        try {

            // The application's display metrics supply the screen width used to stretch the sheet.
            DisplayMetrics displayMetrics = currActivity.getApplicationContext().getResources().getDisplayMetrics();
            final Dialog myDialog = new Dialog(currActivity, R.style.CustomTheme);
            myDialog.setContentView(R.layout.date_event_action_sheet);

            View.OnClickListener Create_Event = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CreateEvent(currMessage.body, messageDate);
                }
            };
            Button btnDateEventCreateEvent = myDialog.findViewById(R.id.btnDateEventActionSheetCreateEvent);
            if (btnDateEventCreateEvent != null) {
                btnDateEventCreateEvent.setOnClickListener(Create_Event);
            }

            View.OnClickListener Show_Event = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowInCalender(messageDate,currActivity);
                }
            };
            Button btnDateEventShowCalender = myDialog.findViewById(R.id.btnDateEventActionSheetShowCalender);
            if (btnDateEventShowCalender != null) {
                btnDateEventShowCalender.setOnClickListener(Show_Event);
            }

            View.OnClickListener Copy_Event = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CopyEvent(currMessage, myDialog);
                }
            };
            Button btnDateEventCopyEvent = myDialog.findViewById(R.id.btnDateEventActionSheetCopyEvent);
            if (btnDateEventCopyEvent != null) {
                btnDateEventCopyEvent.setOnClickListener(Copy_Event);
            }

            View.OnClickListener Cancel = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(myDialog.isShowing())
                    {
                        myDialog.dismiss();
                    }
                }
            };
            Button btnDateEventCancel = myDialog.findViewById(R.id.btnDateEventActionSheetCancel);
            btnDateEventCancel.setOnClickListener(Cancel);

            // Show as a full-width action sheet at the bottom of the screen.
            myDialog.getWindow().getAttributes().width = displayMetrics.widthPixels;
            myDialog.getWindow().setGravity(Gravity.BOTTOM);
            // A failure when showing the dialog is reported on its own, so it never reaches the
            // outer catch.
            try{
                myDialog.show();
            }catch (Throwable ex) {
                ExceptionHelper.handleException(currActivity, ex);
            }
        }
        catch (Exception e)
        {
            ExceptionHelper.handleException(_activity, e);
        }
    }

    /**
     * Prefills a calendar insert screen. READ_CALENDAR is checked first and WRITE_CALENDAR second;
     * if either check returns false, this tap creates nothing.
     */
    private void CreateEvent(String MessageBody, String messageDate)
    {

        if (PermissionHelper.isPermissionGrantedAndRequest(_context , this, Manifest.permission.READ_CALENDAR))
        {
            if (PermissionHelper.isPermissionGrantedAndRequest(_context , this, Manifest.permission.WRITE_CALENDAR)){

                // The event title is the first CRLF-separated line of the body; a body with no
                // CRLF uses the whole text.
                String[] bodyLines = MessageBody.split("\\r\\n");

                Calendar cal = Calendar.getInstance();
                try {
                    // The date is parsed in the device's default time zone. If parsing fails, the
                    // calendar keeps the current time, so the event starts now.
                    cal.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(messageDate));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // ACTION_INSERT with the event item type only opens a calendar app's editor with
                // these fields filled; nothing is written to the calendar directly.
                Intent intent = new Intent(Intent.ACTION_INSERT)
                        .setType("vnd.android.cursor.item/event")
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cal.getTimeInMillis())
                        .putExtra(CalendarContract.Events.ALL_DAY, false)
                        .putExtra(CalendarContract.Events.TITLE, bodyLines[0])
                        .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
                        .putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE);

                startActivity(intent);

            }
        }

    }

    /**
     * Splits the tapped "date time" text into its two parts and opens the date picker on them. For
     * a match ending " 14:30", the time part is "14:30" and the date part is parsed from the first
     * ten characters.
     */
    private void ShowInCalender(String messageDate, Activity activity)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        Date date = null;
        try {
            // SimpleDateFormat.parse(String) reads from the start and ignores trailing text, so
            // the time after the date does not make it fail.
            date = simpleDateFormat.parse(messageDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The regex guarantees exactly one space between date and time, so index 1 is the "HH:mm"
        // part.
        String time = messageDate.split(" ")[1];
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        Date timeOfDay = null;
        try {
            timeOfDay = timeFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Uses the _context field rather than the activity passed in.
        showDatePicker(_context, date,timeOfDay);
    }

    /**
     * Copies the whole message body, labelled with the subject, from the mMessage field whichever
     * date was tapped; the message parameter is not read.
     */
    private void CopyEvent(Message message, Dialog myDialog)
    {
        try {
            ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(mMessage.subject , mMessage.body);
            clipboard.setPrimaryClip(clip);

            // hide() only takes the sheet off screen; it does not dismiss it.
            myDialog.hide();
        } catch (Exception e) {
            ExceptionHelper.handleException(this, e);
        }
    }

    /**
     * Shows a SublimePicker in an AlertDialog preset to the given date and time. Confirming or
     * cancelling just dismisses the dialog, so nothing chosen is stored, and a null context
     * returns at once.
     */
    public void showDatePicker(Context ctx, Date date, Date time)
    {
        if (ctx == null) return;

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        try {
            SublimePicker picker = new SublimePicker(ctx);

            SublimeOptions options = new SublimeOptions();

            options.setCanPickDateRange(false);
            options.setDateParams(cal);
            // The deprecated Date getters read hour and minute in the default zone, and the third
            // argument requests a 24-hour view.
            options.setTimeParams(time.getHours(), time.getMinutes(), true);

            // The dialog is created before the picker listener so both callbacks can dismiss it.
            AlertDialog dialogInstance = new AlertDialog.Builder(ctx).create();

            picker.initializePicker(options, new SublimeListenerAdapter() {
                @Override
                public void onDateTimeRecurrenceSet(SublimePicker sublimeMaterialPicker, SelectedDate selectedDate, int hourOfDay, int minute, SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule) {
                    dialogInstance.dismiss();
                }

                @Override
                public void onCancelled() {
                    dialogInstance.dismiss();
                }
            });

            dialogInstance.setView(picker);
            dialogInstance.show();

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Swaps the response buttons for a label. "grant access" becomes "Access Granted" in the
     * success colour, a deny value becomes "Access Denied" in the important colour, and any other
     * text is shown as-is in the info colour.
     */
    private void showResponseOptionSelected(String responseOptionSelected)
    {
        responseButtonsLayout.setVisibility(View.GONE);
        tv_response_selected.setVisibility(View.VISIBLE);
        if (c_GrantAccess.equalsIgnoreCase(responseOptionSelected) || c_AccessGranted.equalsIgnoreCase(responseOptionSelected)) {
            tv_response_selected.setText(c_AccessGranted);
            tv_response_selected.setTextColor(getResources().getColor(R.color.success));
        } else if (c_AccessDenied.equalsIgnoreCase(responseOptionSelected) || c_DenyAccess.equalsIgnoreCase(responseOptionSelected)) {
            tv_response_selected.setText(c_AccessDenied);
            tv_response_selected.setTextColor(getResources().getColor(R.color.important));
        } else {
            tv_response_selected.setText(responseOptionSelected);
            tv_response_selected.setTextColor(getResources().getColor(R.color.info));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        final View view = findViewById(android.R.id.content);

        // If request is cancelled, the result arrays are empty
        if (requestCode == 176 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            final String message = getResources().getString(R.string.granted_message);
            if (view != null) Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * GETs the message by GUID and builds a Message from the JSON before calling initialiseView.
     * Unknown-host and connect failures show the disconnected notice, other errors go to
     * ExceptionHelper, and a null JSON result leaves the screen unfilled.
     */
    public void fetchMessage(String messageGuid) {

        try {
            // The base URL is joined directly before "Contacts", so it must already end with a
            // slash.
            String requestUrl = MessageFormat.format("{0}Contacts/Message/{1}",
                    AppData.getInstance().getBaseUrl(),
                    messageGuid);

            HttpClientHelper.GET(requestUrl, httpResponseResult -> {

                try {
                    if (httpResponseResult.Error == null)  // if no error.
                    {
                        try
                        {
                            if (httpResponseResult.JSONObjectResult != null)
                            {
                                JSONObject messageObject = httpResponseResult.JSONObjectResult;
                                mMessage = new Message();

                                // The string and date fields go through JSONHelper, while the
                                // flags and response fields below use JSONObject getters, which
                                // throw on a missing key. Such an exception is caught below and
                                // the view is never filled.
                                mMessage.messageGuid = JSONHelper.getString(messageObject, "ContactMessageGuid");
                                mMessage.subject = JSONHelper.getString(messageObject, "Subject");
                                mMessage.body = JSONHelper.getString(messageObject, "Body");
                                mMessage.messageType = JSONHelper.getString(messageObject, "MessageType");
                                mMessage.fileURL = JSONHelper.getString(messageObject, "FileUrl");
                                mMessage.thumbnail = JSONHelper.getString(messageObject, "Thumbnail");
                                mMessage.creationDate = JSONHelper.getDate(messageObject, "CreationDate");

                                mMessage.isRead = messageObject.getBoolean("Read");
                                mMessage.isReceived = messageObject.getBoolean("Received");
                                mMessage.responseOptions = messageObject.getString("ResponseOptions");
                                mMessage.responseOptionSelected = messageObject.getString("ResponseOptionSelected");

                                initialiseView();
                            }
                        }
                        catch (Exception ex)
                        {
                            // Unexpected exception, e.g. from the JSON structure.
                            ExceptionHelper.handleException(_activity, ex);
                        }
                    }
                    else // If error.
                    {
                        if (httpResponseResult.Error instanceof UnknownHostException || httpResponseResult.Error instanceof HttpHostConnectException)
                        {
                            DialogHelper.showInternetDisconnected(getWeakContentView());
                        }
                        else
                        {
                            ExceptionHelper.handleException(_activity, httpResponseResult.Error);
                        }
                    }
                } catch (Exception ex) {
                    ExceptionHelper.handleException(_activity, ex);
                }
            });
        } catch(Exception ex){
            ExceptionHelper.handleException(_activity, ex);
        }
    }

    public void sendReadReceipt(final String messageGuid)
    {
        // The POST body is an empty parameter map; all data travels in the URL.
        Map<String, String> params = new HashMap<>();
        String urlMessageReadReceipt = MessageFormat.format("{0}Contacts/ReadMessage/{1}",
                AppData.getInstance().getBaseUrl(),
                messageGuid);

        // Add device parameters.
        String signedUrl = APIHelper.appendDefaultParameters(urlMessageReadReceipt);
        Log.d(TAG, "sendReadReceipt request: " + signedUrl);

        // Only logs the server's ReturnCode; HTTP errors are ignored, and only exceptions while
        // reading the reply reach ExceptionHelper.
        HttpClientHelper.POST(signedUrl, params, httpResponseResult -> {
            try
            {
                if (httpResponseResult != null && httpResponseResult.Error == null)
                {
                    JSONObject jsonObject = httpResponseResult.JSONObjectResult;
                    final int returnCode = jsonObject.getInt("ReturnCode");
                    Log.d(TAG, "Read receipt returnCode = " + returnCode);
                }
            }
            catch (Exception ex)
            {
                ExceptionHelper.handleException(_activity, ex);
            }
        });
    }

    /**
     * Posts the chosen option and shows a progress dialog until the reply arrives. Whatever
     * Message the server returns is shown in an alert and then as the selected-response label.
     */
    public void sendResponse(String responseOptionSelected)
    {
        Map<String, String> params = new HashMap<>();
        String urlResponseOptionSelected = null;
        try {
            // URLEncoder form-encodes the option, turning spaces into plus signs: "Grant Access"
            // becomes "Grant+Access".
            urlResponseOptionSelected = MessageFormat.format("{0}Contacts/ResponseOptionSelected/{1}?ResponseOptionSelected={2}",
                    AppData.getInstance().getBaseUrl(),
                    mMessage.messageGuid,
                    URLEncoder.encode(responseOptionSelected, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Add device parameters.
        String signedUrl = APIHelper.appendDefaultParameters(urlResponseOptionSelected);
        Log.d(TAG, "sendResponse request: " + signedUrl);

        // Show a progress dialog.
        DialogHelper.showProgressDialog(this, "Sending Response", null);

        HttpClientHelper.POST(signedUrl, params, httpResponseResult -> {
            try
            {
                // Hide the progress dialog.
                DialogHelper.hideProgressDialog();

                if (httpResponseResult.Error == null)
                {
                    JSONObject jsonObject = httpResponseResult.JSONObjectResult;
                    final int returnCode = jsonObject.getInt("ReturnCode");
                    final String message = jsonObject.getString("Message");
                    Log.d(TAG, "Response object selected returnCode = " + returnCode);

                    // Both branches show the server's Message as the selected response; a code
                    // other than 200 only adds the error title to the alert.
                    if (returnCode == 200) {
                        DialogHelper.showAlertDialog(_activity, "", message); // show the response message received from the server
                        showResponseOptionSelected(message);

                    } else {
                        DialogHelper.showAlertDialog(_activity, getResources().getString(R.string.error), message); // show the response message received from the server
                        showResponseOptionSelected(message);
                    }
                }
                else
                {
                    // Unknown-host and connect failures show a check-connection alert here, unlike
                    // the disconnected notice fetchMessage uses.
                    if (httpResponseResult.Error instanceof UnknownHostException || httpResponseResult.Error instanceof HttpHostConnectException)
                    {
                        DialogHelper.showAlertDialog(_activity, getResources().getString(R.string.error), getResources().getString(R.string.check_internet_connection));
                    }
                    else
                    {
                        ExceptionHelper.handleException(_activity, httpResponseResult.Error);
                    }
                }
            }
            catch (Exception ex)
            {
                ExceptionHelper.handleException(_activity, ex);
            }
        });
    }
}
