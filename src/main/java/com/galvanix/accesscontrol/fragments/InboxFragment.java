/*
 * Shows an inbox of server messages split into three category tabs (courtesy, general, promotions)
 * picked with radio buttons. fetchMessages posts to the Contacts/Messages endpoint, rebuilds
 * mMessages from the returned JSON array, refreshes the unread counts on the tab labels and swaps
 * the current tab's subset into the adapter. Each tab's list is derived on demand from mMessages
 * by mapping the tab key to a set of lowercase message types. Tapping a row either opens the
 * message in MessageActivity or, in delete mode, removes it locally and posts a delete to the
 * server. Read and received acknowledgements are posted as comma-joined id lists, and the selected
 * tab and delete mode are static, so they outlive a single fragment instance.
 */
package com.galvanix.accesscontrol.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Optional;
import com.crashlytics.android.Crashlytics;
import com.galvanix.accesscontrol.AccessControlApplication;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.controls.inbox.InboxAdapter;
import com.galvanix.accesscontrol.controls.inbox.Message;
import com.galvanix.accesscontrol.controls.inbox.MessageActivity;
import com.galvanix.openitemsdk.controls.SwipeRefreshLayout;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.DialogHelper;
import com.galvanix.openitemsdk.helpers.ExceptionHelper;
import com.galvanix.openitemsdk.helpers.JSONHelper;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;
import com.galvanix.openitemsdk.helpers.http.HttpRequestAsyncTask;
import com.galvanix.openitemsdk.helpers.http.HttpResponseResult;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the full message list, the adapter and the tab buttons; all network callbacks below write
 * back into these fields.
 */
public class InboxFragment extends Fragment {

    /**
     * Tag used for both Logcat and Crashlytics log lines from this screen.
     */
    private static final String TAG = "Inbox";
    /**
     * Tab keys; they are stored as view tags on the radio buttons and matched in the switch
     * statements, so each must stay a distinct compile-time constant.
     */
    private static final String COURTESY = "COURTESY";
    private static final String GENERAL = "GENERAL";
    private static final String PROMOTIONS = "PROMOTIONS";
    /**
     * Shared by all three tab buttons: the clicked button's tag becomes the current filter, the
     * adapter shows that tab, and any messages in it not yet flagged as received are reported to
     * the server.
     */
    View.OnClickListener onFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            currentFilter = (String) v.getTag();

            // filterMessagesByCategory builds a new list on each call, so the adapter and the
            // received report get separate lists.
            mAdapter.swap(filterMessagesByCategory(currentFilter));

            sendMessagesReceived(filterMessagesByCategory(currentFilter));
        }
    };
    /**
     * Captured in onCreateView; getWeakContentView, getWeakContext and several dialogs dereference
     * it, so they rely on onCreateView having run.
     */
    FragmentActivity _activity;
    public SwipeRefreshLayout swipeContainer;
    private View _view;
    private ProgressBar loading;
    private RecyclerView mInboxRecycler;
    private InboxAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Full, unfiltered result of the last fetch; every tab list is a filtered copy of it, so
     * removals must happen here as well as in the adapter.
     */
    private ArrayList<Message> mMessages;
    private Button bEdit;
    private RadioButton bCourtesy;
    private RadioButton bGeneral;
    private RadioButton bPromotions;
    /**
     * Static, so the last chosen tab is restored when the view is rebuilt; the courtesy tab is
     * shown first by default.
     */
    private static String currentFilter = COURTESY;
    /**
     * Static flag toggled by the edit button; while true, a tap on a row deletes it instead of
     * opening it.
     */
    private static boolean isDeleteMode;
    private Button bMarkAllRead;

    /**
     * Wraps the activity's root content view for DialogHelper.showInternetDisconnected.
     */
    public WeakReference<View> getWeakContentView() {
        return new WeakReference<>(this._activity.findViewById(android.R.id.content));
    }

    public WeakReference<Context> getWeakContext() {
        return new WeakReference<>(this._activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // Currently in a layout without a container, so no
            // reason to create our view.
            this._view = super.onCreateView(inflater, container, savedInstanceState);
        } else {
            this._view = inflater.inflate(R.layout.inbox, container, false);
        }

        // Stored before use by the layout manager, the gesture detector and the dialogs below.
        this._activity = this.getActivity();
        this.setHasOptionsMenu(true);

        AccessControlApplication app = (AccessControlApplication) this._activity.getApplication();

        this.loading = _view.findViewById(R.id.progress_loading);

        this.mInboxRecycler = _view.findViewById(R.id.recycler_inbox);
        // Tells RecyclerView that adapter changes do not alter its own size, which lets it skip
        // some layout passes.
        this.mInboxRecycler.setHasFixedSize(true);
        this.mLayoutManager = new LinearLayoutManager(this._activity);
        this.mInboxRecycler.setLayoutManager(this.mLayoutManager);

        this.swipeContainer = _view.findViewById(R.id.swipe_refresh_container);

        this.swipeContainer.setColorSchemeColors(getResources().getColor(R.color.white),
                getResources().getColor(R.color.lightblue),
                getResources().getColor(R.color.white),
                getResources().getColor(R.color.lightblue));

        this.swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // load new
                fetchMessages(true);
            }
        });

        // canScrollVertically(-1) is false only when the list is at its top, so pull-to-refresh is
        // enabled only there and does not fight ordinary upward scrolling.
        this.mInboxRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Pull-to-refresh only when the list is scrolled to the top
                InboxFragment.this.swipeContainer.setEnabled(
                                !recyclerView.canScrollVertically(-1));
            }
        });


        // Created empty before the adapter is built, so the first filter returns an empty list and
        // sendMessagesReceived returns without a request.
        this.mMessages = new ArrayList<>();

        this.bEdit = _view.findViewById(R.id.button_edit);

        this.bEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles by its current label: when it reads the edit text, delete
                // mode turns on; when it reads anything else (the done text), it turns off.
                // updateViewForDeleteMode then flips the label.
                if (InboxFragment.this.getString(R.string.btnedit).contentEquals(((Button) v).getText())) {
                    isDeleteMode = true;
                } else {
                    isDeleteMode = false;
                }
                updateViewForDeleteMode();
            }
        });

        this.bMarkAllRead = _view.findViewById(R.id.button_markall);
        this.bMarkAllRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markCurrentTabMessagesRead();
            }
        });

        // Tags let the shared click listener and the switch below identify each tab without
        // comparing view ids.
        this.bCourtesy = _view.findViewById(R.id.button_message_type_courtesy);
        this.bGeneral = _view.findViewById(R.id.button_message_type_general);
        this.bPromotions = _view.findViewById(R.id.button_message_type_promotions);

        this.bCourtesy.setTag(COURTESY);
        this.bGeneral.setTag(GENERAL);
        this.bPromotions.setTag(PROMOTIONS);

        this.bCourtesy.setOnClickListener(this.onFilterClickListener);
        this.bGeneral.setOnClickListener(this.onFilterClickListener);
        this.bPromotions.setOnClickListener(this.onFilterClickListener);


        // All three are cleared and then only the one matching the stored filter is checked; a
        // filter outside the three keys would leave none checked.
        this.bCourtesy.setChecked(false);
        this.bGeneral.setChecked(false);
        this.bPromotions.setChecked(false);


        switch (currentFilter) {
            case COURTESY: {
                bCourtesy.setChecked(true);
                break;
            }
            case GENERAL: {
                bGeneral.setChecked(true);
                break;
            }
            case PROMOTIONS: {
                bPromotions.setChecked(true);
                break;
            }
        }

        // The adapter starts with the filtered (still empty) list; fetchMessages fills it later
        // through swap.
        this.mAdapter = new InboxAdapter(filterMessagesByCategory(currentFilter));
        sendMessagesReceived(filterMessagesByCategory(currentFilter));

        this.mInboxRecycler.setAdapter(this.mAdapter);

        this.mInboxRecycler.addOnItemTouchListener(
                new RecyclerView.OnItemTouchListener() {
                    // Classifies the touch sequence: onSingleTapUp returning true makes
                    // onTouchEvent report true on the release of a tap, which is how
                    // onInterceptTouchEvent recognises a tap. Long presses are only logged.
                    GestureDetector mGestureDetector = new GestureDetector(InboxFragment.this._activity, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            return true;
                        }

                        @Override
                        public void onLongPress(MotionEvent e) {
                            View child = mInboxRecycler.findChildViewUnder(e.getX(), e.getY());
                            int position = mInboxRecycler.getChildAdapterPosition(child);
                            if (child != null) {
                                Crashlytics.log(Log.DEBUG, TAG, "Long press at position: " + position);
                            }
                        }
                    });

                    @Override
                    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                        View child = rv.findChildViewUnder(e.getX(), e.getY());
                        int position = rv.getChildAdapterPosition(child);

                        if (child != null && mGestureDetector.onTouchEvent(e)) {
                            Crashlytics.log(Log.DEBUG, TAG, "Single tap at position: " + position);

                            // In delete mode the row disappears from both lists first and the
                            // server delete is then sent without waiting; a failed request does
                            // not restore the row.
                            if (isDeleteMode) {
                                try {
                                    // The position indexes the adapter's list, that is the current
                                    // tab, not mMessages.
                                    Message message = mAdapter.messages.get(position);
                                    Crashlytics.log(Log.DEBUG, TAG, "Deleting message: " + message.toString());

                                    // Removing from the master list too keeps the row from
                                    // returning on a tab switch or unread recount before the next
                                    // fetch.
                                    mMessages.remove(message);
                                    mAdapter.remove(message);

                                    deleteMessage(message);
                                } catch (Exception ex) {
                                    Log.e(TAG, "Error deleting message.", ex);
                                }
                            } else {
                                try {
                                    Message message = mAdapter.messages.get(position);

                                    Crashlytics.log(Log.DEBUG, TAG, "Opening message: " + message.toString());

                                    Intent intent = new Intent(InboxFragment.this._activity, MessageActivity.class);
                                    // putExtra only accepts this object because Message is
                                    // Serializable or Parcelable, so MessageActivity receives a
                                    // copy, not the same instance.
                                    intent.putExtra("MESSAGE_EXTRA", message);

                                    startActivityForResult(intent, 801);
                                } catch (Exception ex) {
                                    Log.e(TAG, "Error opening message.", ex);
                                }
                            }

                            return true;
                        }

                        // Not a tap on a row: let the RecyclerView handle the event.
                        return false;
                    }

                    // Left empty because every consumed event is handled completely in
                    // onInterceptTouchEvent.
                    @Override
                    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

                    }

                    @Override
                    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

                    }
                });

        return this._view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Crashlytics.log(Log.INFO, TAG, "Setting screen name: InboxFragment");

        // Refetches on every resume, so returning from MessageActivity shows current read state.
        this.fetchMessages(mMessages.size()>0);
        // Reapplies the button label and adapter mode from the static flag, which may have been
        // set by an earlier instance.
        updateViewForDeleteMode();

        Crashlytics.setString("CurrentSelectedTab", "InboxFragment");

        try {
            SegmentedGroup messageTypeCarousel = _view.findViewById(R.id.segmented_message_types);

            // With neither the pre-book nor the regulars feature enabled, the courtesy tab is
            // taken out of the segmented group (it is expected at index 0) and the general tab is
            // selected. The child-count checks make this idempotent across resumes, and the else
            // branch puts bCourtesy back at index 0, which works because the field still holds the
            // detached view.
            if (!AppData.getInstance().getMobileAppPreBook() && !AppData.getInstance().getMobileAppRegulars()) {
                if (messageTypeCarousel.getChildCount() >= 3) {
                    messageTypeCarousel.removeViewAt(0);

                    messageTypeCarousel.updateBackground();

                    // performClick runs onFilterClickListener, so currentFilter becomes GENERAL
                    // and the adapter is swapped as if the user had tapped it.
                    bGeneral.performClick();
                }
            } else {
                if (messageTypeCarousel.getChildCount() < 3) {
                    messageTypeCarousel.addView(bCourtesy, 0);
                    messageTypeCarousel.updateBackground();
                }
            }
        } catch (Exception ex) {
            // Failures here are only logged, so the rest of the screen still works.
            Crashlytics.log(Log.ERROR, TAG, "Error setting message type visibility: " + ex.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The label reads done while deleting and edit otherwise; the adapter is told the mode so rows
     * can reflect it.
     */
    private void updateViewForDeleteMode() {
        if (isDeleteMode) {
            bEdit.setText(this.getString(R.string.btnDone));
        } else {
            bEdit.setText(this.getString(R.string.btnedit));
        }

        this.mAdapter.refreshWithDeleteMode(isDeleteMode);
    }

    /**
     * Collects unread messages in the current tab and posts them as read. If the tab has messages
     * but all are read, a dialog says so, e.g. for GENERAL the title is the "all" string, then
     * GENERAL, then the "messages read" string. An empty tab does nothing.
     */
    private void markCurrentTabMessagesRead() {
        ArrayList<Message> selectedTabMessages = filterMessagesByCategory(currentFilter);

        if (selectedTabMessages != null && selectedTabMessages.size() >= 1) {
            ArrayList<Message> messagesToUpdate = new ArrayList<>();

            for (Message message : selectedTabMessages) {
                if (!message.isRead) {
                    messagesToUpdate.add(message);
                }
            }

            if (messagesToUpdate.size() > 0) {
                // sendMessagesRead refetches on success, so labels and read markers update from
                // the server's state.
                sendMessagesRead(messagesToUpdate);
            } else {
                String dialogTitle = getString(R.string.all) + " " + currentFilter + " " + getString(R.string.messages_read);
                String dialogMessage = getString(R.string.no_more_unread_messages) + " " + currentFilter;

                DialogHelper.showAlertDialog(getContext(), dialogTitle, dialogMessage);
            }
        }
    }

    /**
     * Maps a tab key to the message types it shows; types are lowercased so matching is
     * case-insensitive, e.g. a server type "ENTER" lands in the courtesy tab. An unknown key
     * yields an empty type list and therefore an empty result.
     */
    private ArrayList<Message> filterMessagesByCategory(String filterCategory) {
        ArrayList<String> messageTypesToFilter = new ArrayList<String>();

        switch (filterCategory) {
            case COURTESY:
                messageTypesToFilter.add("Enter".toLowerCase());
                messageTypesToFilter.add("Exit".toLowerCase());
                break;
            case GENERAL:
                messageTypesToFilter.add("Panic Medical".toLowerCase());
                messageTypesToFilter.add("Panic".toLowerCase());
                messageTypesToFilter.add("Emergency".toLowerCase());
                messageTypesToFilter.add("Newsletters".toLowerCase());
                messageTypesToFilter.add("Golf".toLowerCase());
                messageTypesToFilter.add("Bulk".toLowerCase());
                messageTypesToFilter.add("OTP".toLowerCase());

                break;
            case PROMOTIONS:
                messageTypesToFilter.add("Promotions".toLowerCase());
                messageTypesToFilter.add("Promotion".toLowerCase());
                break;
        }

        return filterMessagesByType(messageTypesToFilter);
    }

    /**
     * Keeps the order of mMessages; a message whose type appears in no list shows in no tab and
     * counts toward no unread badge. messageType must be non-null here.
     */
    private ArrayList<Message> filterMessagesByType(ArrayList<String> msgTypes) {
        ArrayList<Message> result = new ArrayList<>(mMessages.size());
        for (Message message : mMessages) {
            if (msgTypes.contains(message.messageType.toLowerCase())) {
                result.add(message);
            }
        }

        return result;
    }

    /**
     * Gives a relative label: a day after today gives "", today gives the 24-hour time ("kk" runs
     * 1 to 24), yesterday gives "Yesterday", two to five days back gives the weekday name, and
     * older gives yyyy-MM-dd. Example with today on the 10th: the 9th is "Yesterday", the 5th to
     * the 8th give weekday names, and the 4th, equal to the week-earlier mark and so not after it,
     * gives the full date.
     */
    public static CharSequence dateFriendly(Date date) {
        Calendar calendar = Calendar.getInstance();
        Date today = calendar.getTime();

        // Both values are cut to midnight so the comparisons are by calendar day, not by time of
        // day.
        Date todayStartOfDay = setTimeToMidnight(today);
        Date myStartOfDay = setTimeToMidnight(date);

        if (myStartOfDay.after(todayStartOfDay)) {
            return "";
        } else if (myStartOfDay.equals(todayStartOfDay)) {
            return DateFormat.format("kk:mm", date);
        } else {
            // if not set to todayStartOfDay, today will be set to
            // current date and time
            calendar.setTime(todayStartOfDay);
            // Example: today at midnight on the 10th minus one day is midnight on the 9th.
            calendar.add(Calendar.DAY_OF_MONTH, -1);

            // set yesterday beginning of the day
            Date yesterdayStartOfDay = setTimeToMidnight(calendar.getTime());

            // set date beginning of 6 days earlier
            calendar.setTime(todayStartOfDay);
            // Six days back from the 10th is the 4th; only days strictly after it get a weekday
            // name.
            calendar.add(Calendar.DAY_OF_MONTH, -6);
            Date dayWeekEarlierStartOfDay = setTimeToMidnight(calendar.getTime());

            if (myStartOfDay.equals(yesterdayStartOfDay)) {
                return "Yesterday";
            } else if (myStartOfDay.after(dayWeekEarlierStartOfDay)) {
                return DateFormat.format("EEEE", date);
            } else {
                return DateFormat.format("yyyy-MM-dd", date);
            }
        }
    }

    /**
     * Works in the default time zone and returns a new Date for the start of that day; the
     * argument is not modified.
     */
    public static Date setTimeToMidnight(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Counts unread messages per tab and appends the count in parentheses when it is above zero,
     * e.g. three unread promotions gives the promotions string followed by " (3)". Each label is
     * rebuilt from its base text, so repeated calls do not stack counts; the general label is a
     * literal rather than a string resource.
     */
    public void updateUnreadCount() {
        ArrayList<Message> messagesCourtesy = filterMessagesByCategory(COURTESY);
        ArrayList<Message> messagesGeneral = filterMessagesByCategory(GENERAL);
        ArrayList<Message> messagesPromotions = filterMessagesByCategory(PROMOTIONS);

        int unreadCourtesy = 0;
        for (Message message : messagesCourtesy) {
            if (!message.isRead) {
                unreadCourtesy += 1;
            }
        }

        int unreadGeneral = 0;
        for (Message message : messagesGeneral) {
            if (!message.isRead) {
                unreadGeneral += 1;
            }
        }

        int unreadPromotions = 0;
        for (Message message : messagesPromotions) {
            if (!message.isRead) {
                unreadPromotions += 1;
            }
        }

        String newCourtesyTitle = this.getString(R.string.lblInboxCourtesy);
        newCourtesyTitle += (unreadCourtesy>0) ? " (" + unreadCourtesy + ")" : "";

        String newGeneralTitle = "General";
        newGeneralTitle += (unreadGeneral>0) ? " (" + unreadGeneral + ")" : "";

        String newPromotionsTitle = this.getResources().getString(R.string.promotions);
        newPromotionsTitle += (unreadPromotions>0) ? " (" + unreadPromotions + ")" : "";

        this.bCourtesy.setText(newCourtesyTitle);
        this.bGeneral.setText(newGeneralTitle);
        this.bPromotions.setText(newPromotionsTitle);
    }

    /**
     * Requests the first 100 messages (start 0, limit 100) including already received ones,
     * restricted to the user's notification tags. The spinner appears only when the current tab is
     * empty; otherwise the existing rows stay visible during the request.
     */
    public void fetchMessages(final boolean refresh) {
        try {
            if (this.filterMessagesByCategory(currentFilter).size() == 0) {
                this.loading.setVisibility(View.VISIBLE);
            }

            String url = APIHelper.getBaseUrlWithPathString("Contacts/Messages");
            Map<String, String> params = new HashMap<>();

            params.put("start", "0");
            params.put("limit", "100");
            params.put("hideReceived", "false");
            params.put("MessageTypes", AppData.getInstance().getUserNotificationTags());

            // Three outcomes: a JSON array replaces the message list; a JSON object is read as a
            // status reply with a return code; an error is a connectivity or general failure. The
            // finally block clears both progress indicators in every case.
            HttpClientHelper.volleyPOSTFormData(url, params, (HttpResponseResult fetchResult) -> {
                try {
                    if (fetchResult.Error == null) {
                        if (fetchResult.JSONArrayResult != null) {
                            // Cleared only once an array has arrived, so a failed fetch keeps the
                            // old messages on screen.
                            mMessages.clear();
                            
                            for (int i = 0; i < fetchResult.JSONArrayResult.length(); i++) {
                                try {
                                    JSONObject jsonObject = (JSONObject) fetchResult.JSONArrayResult.get(i);

                                    Message message = new Message();

                                    message.messageGuid = JSONHelper.getString(jsonObject, "ContactMessageGuid");
                                    message.subject = JSONHelper.getString(jsonObject, "Subject");
                                    message.body = JSONHelper.getString(jsonObject, "Body");
                                    message.fileURL = JSONHelper.getString(jsonObject, "FileUrl");
                                    message.messageType = JSONHelper.getString(jsonObject, "MessageType");
                                    message.thumbnail = JSONHelper.getString(jsonObject, "Thumbnail");
                                    message.creationDate = JSONHelper.getDate(jsonObject, "CreationDate");
                                    // org.json's getBoolean and getString throw JSONException when
                                    // a key is missing or of the wrong type; that falls into the
                                    // per-item catch, which shows a dialog and skips only that
                                    // message.
                                    message.isRead = jsonObject.getBoolean("Read");
                                    message.isReceived = jsonObject.getBoolean("Received");
                                    message.responseOptions = jsonObject.getString("ResponseOptions");
                                    message.responseOptionSelected = jsonObject.getString("ResponseOptionSelected");

                                    // Duplicates, as judged by Message.equals, are kept once.
                                    if (!mMessages.contains(message)) {
                                        mMessages.add(message);
                                    }
                                } catch (Exception exItem) {
                                    if (exItem instanceof JSONException) {
                                        DialogHelper.showAlertDialog(InboxFragment.this._activity, InboxFragment.this.getString(R.string.error), InboxFragment.this.getString(R.string.error_processing_message));
                                    } else {
                                        ExceptionHelper.handleException(InboxFragment.this._activity, exItem);
                                    }
                                }
                            }

                            // Labels are recounted before the adapter swap so badge and list come
                            // from the same data.
                            updateUnreadCount();

                            mAdapter.swap(filterMessagesByCategory(currentFilter));
                        } else {
                            // No array came back, so the body is treated as a status object; a
                            // missing object is shown as a lost connection.
                            JSONObject result = fetchResult.JSONObjectResult;

                            if (result == null) {
                                DialogHelper.showInternetDisconnected(getWeakContentView());
                            } else {
                                int returnCode = result.getInt("ReturnCode");
                                String returnMessage = JSONHelper.getString(result, "Message");

                                Crashlytics.log(Log.DEBUG, "Inbox", "702 > : " + returnMessage);
                                // Logged before the code is checked, so every status reply is
                                // recorded, not only code 702.
                                Crashlytics.logException(new Exception("702 > : " + returnMessage));

                                // Code 702 shows a dialog whose OK button signs the user out
                                // through the application; the Optional skips sign-out if the
                                // fragment is detached by the time OK is pressed. Any other code
                                // shows the server message in a plain dialog.
                                if (returnCode == 702) {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(InboxFragment.this._activity);
                                    alertDialogBuilder.setTitle(InboxFragment.this.getString(R.string.error));
                                    alertDialogBuilder.setMessage(returnMessage);

                                    alertDialogBuilder.setPositiveButton(InboxFragment.this.getString(R.string.ok_string), (dialog, which) -> {
                                        Optional.ofNullable(getActivity())
                                                .map(FragmentActivity::getApplication)
                                                .executeIfPresent((application) -> ((AccessControlApplication) application).signOut());
                                    });

                                    alertDialogBuilder.show();
                                } else {
                                    DialogHelper.showAlertDialog(InboxFragment.this.getActivity(), InboxFragment.this.getString(R.string.error), returnMessage);
                                }
                            }
                        }
                    } else {
                        // An unreachable host or refused connection shows both the disconnected
                        // notice on the content view and an error dialog; other errors go to
                        // ExceptionHelper.
                        if (fetchResult.Error instanceof UnknownHostException || fetchResult.Error instanceof HttpHostConnectException) {
                            DialogHelper.showInternetDisconnected(InboxFragment.this.getWeakContentView());
                            DialogHelper.showAlertDialog(InboxFragment.this.getActivity(), InboxFragment.this.getString(R.string.error), InboxFragment.this.getString(R.string.check_internet_connection));
                        } else {
                            ExceptionHelper.handleException(InboxFragment.this.getActivity(), fetchResult.Error);
                        }
                    }
                } catch (Exception ex) {
                    ExceptionHelper.handleException(InboxFragment.this.getActivity(), ex);
                } finally {
                    // Runs even when parsing throws, so neither the spinner nor the swipe
                    // indicator is left spinning.
                    InboxFragment.this.swipeContainer.setRefreshing(false);
                    InboxFragment.this.loading.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {
            // Catches failures raised before the request is sent, such as building the URL or
            // parameters.
            ExceptionHelper.handleException(getActivity(), ex);
        }
    }

    /**
     * Joins the guids of messages not yet received with a trailing comma, e.g. "a1,b2,". With none
     * to report it returns without a request; local isReceived flags are not changed here.
     */
    public void sendMessagesReceived(ArrayList<Message> messages) {
        String idsString = "";

        for (Message message : messages) {
            if (!message.isReceived) {
                idsString += message.messageGuid + ",";
            }
        }

        if (idsString.isEmpty()) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("ids", idsString);

        HttpClientHelper.POST(
                MessageFormat.format("{0}Contacts/ReceivedMessages/", AppData.getInstance().getBaseUrl()),
                params,
                new HttpRequestAsyncTask.HttpResponseDelegate() {
                    @Override
                    public void onPostExecute(HttpResponseResult result) {
                        try {
                            if (result != null) {
                                if (result.Error == null) {

                                    JSONObject resultObj = result.JSONObjectResult;
                                    int returnCode = resultObj.getInt("ReturnCode");
                                }
                            }
                        } catch (Exception ex) {
                            ExceptionHelper.handleException(InboxFragment.this.getActivity(), ex);
                        }
                    }
                });
    }

    /**
     * Same id format, limited to unread messages. The spinner shows during the request; on success
     * the whole inbox is refetched so read flags and counts come from the server.
     */
    public void sendMessagesRead(ArrayList<Message> messages) {
        String idsString = "";

        for (Message message : messages) {
            if (!message.isRead) {
                idsString += message.messageGuid + ",";
            }
        }

        if (idsString.isEmpty()) {
            return;
        }

        this.loading.setVisibility(View.VISIBLE);

        Map<String, Object> params = new HashMap<>();
        params.put("ids", idsString);

        HttpClientHelper.POST(
                MessageFormat.format("{0}Contacts/ReadMessages/", AppData.getInstance().getBaseUrl()),
                params,
                new HttpRequestAsyncTask.HttpResponseDelegate() {
                    @Override
                    public void onPostExecute(HttpResponseResult result) {
                        try {
                            if (result != null) {
                                if (result.Error == null) {

                                    JSONObject resultObj = result.JSONObjectResult;
                                    int returnCode = resultObj.getInt("ReturnCode");

                                    // RELOAD
                                    InboxFragment.this.fetchMessages(true);
                                } else {
                                    ExceptionHelper.handleException(InboxFragment.this.getActivity(), result.Error);
                                }
                            }
                        } catch (Exception ex) {
                            ExceptionHelper.handleException(InboxFragment.this.getActivity(), ex);
                        } finally {
                            // Hidden after the refetch has been started, so a reload that shows
                            // the spinner for an empty tab has it hidden here.
                            InboxFragment.this.loading.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * The guid is put into the URL path; an empty guid returns without a request. The caller has
     * already removed the message locally, so only errors are reported here.
     */
    public void deleteMessage(Message message) {
        String messageId = message.messageGuid;

        if (messageId.isEmpty()) {
            return;
        }

        Map<String, Object> params = new HashMap<>();

        HttpClientHelper.POST(
                MessageFormat.format("{0}Contacts/DeleteMessage/{1}", AppData.getInstance().getBaseUrl(), messageId),
                params,
                new HttpRequestAsyncTask.HttpResponseDelegate() {
                    @Override
                    public void onPostExecute(HttpResponseResult result) {
                        try {
                            if (result != null) {
                                if (result.Error == null) {

                                    JSONObject resultObj = result.JSONObjectResult;
                                    int returnCode = resultObj.getInt("ReturnCode");
                                } else {
                                    ExceptionHelper.handleException(InboxFragment.this.getActivity(), result.Error);
                                }
                            }
                        } catch (Exception ex) {
                            ExceptionHelper.handleException(InboxFragment.this.getActivity(), ex);
                        }
                    }
                });
    }
}
