/*
 * Shows a regular's name, number and a readable schedule summary, taken from a sticky
 * VisitorArrayItemEvent that arrives when the activity registers with EventBus. Remove posts
 * Contacts/RemoveSchedule through APIHelper, and Pre-book posts Contacts/PreBookFavorite through
 * HttpClientHelper. While either request runs, setBusy shows the loading view and disables both
 * buttons. The visitor field is set only by the event handler, and both actions read it.
 */
package com.galvanix.accesscontrol.controls.regulars;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galvanix.accesscontrol.AccessControlApplication;
import com.galvanix.accesscontrol.MainActivity;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.events.VisitorArrayItemEvent;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.DateHelper;
import com.galvanix.openitemsdk.helpers.DialogHelper;
import com.galvanix.openitemsdk.helpers.ExceptionHelper;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows one regular and its schedule, which VisitorFragment posts as a sticky VisitorArrayItemEvent.
 * The schedule can be removed, or the regular pre-booked; either success finishes back to the list,
 * where a pre-booked visitor may be sent the PIN message.
 */
public class VisitorScheduleActivity extends AppCompatActivity {

    /**
     * Set from the sticky event, and read by both actions, which therefore rely on the event
     * having arrived during onCreate.
     */
    private VisitorArrayItem visitor;
    private APIHelper apiHelper;
    private TextView tvName;
    private TextView tvNumber;
    private TextView tvSchedule;
    private Button btnPreBook;
    private Button btnRemove;
    private View loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visitor_schedule_activity);

        apiHelper = new APIHelper(this, findViewById(android.R.id.content));
        tvName = findViewById(R.id.tvScheduleVisitorName);
        tvNumber = findViewById(R.id.tvScheduleContactNumber);
        tvSchedule = findViewById(R.id.tvScheduleDetails);
        btnPreBook = findViewById(R.id.btnSchedulePreBook);
        btnRemove = findViewById(R.id.btnScheduleRemove);
        loading = findViewById(R.id.loading);

        findViewById(R.id.btnScheduleBack).setOnClickListener(v -> finish());
        btnPreBook.setOnClickListener(v -> preBook());
        btnRemove.setOnClickListener(v -> removeSchedule());

        // The sticky event is delivered during register.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering drops the bus's reference to this activity, while the sticky event itself
        // stays on the bus.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onVisitorArrayItemEvent(VisitorArrayItemEvent event) {
        visitor = event.getVisitor();
        // A sticky event without a visitor leaves nothing to show, so the screen closes at once.
        if (visitor == null) {
            finish();
            return;
        }
        tvName.setText(visitor.VisitorName);
        tvNumber.setText(visitor.ContactNumber);
        tvSchedule.setText(scheduleText(visitor.VisitorSchedule));
        // Remove is shown only for a regular with a schedule, and that is what lets removeSchedule
        // read VisitorSchedule without a null check.
        btnRemove.setVisibility(visitor.VisitorSchedule != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds one line for each piece of schedule data that is present and skips the rest. A null
     * schedule gives the schedule_none text. For example, a schedule with only Monday and Friday
     * set gives just the schedule_days line, with the monday and friday strings joined by a comma.
     */
    private String scheduleText(VisitorSchedule schedule) {
        if (schedule == null) {
            return getString(R.string.schedule_none);
        }
        ArrayList<String> lines = new ArrayList<>();
        // The date range is shown only when both ends are known, and a single date is dropped.
        if (schedule.StartDate != null && schedule.EndDate != null) {
            lines.add(getString(R.string.schedule_dates, DateHelper.getDateOnlyFormatted(schedule.StartDate), DateHelper.getDateOnlyFormatted(schedule.EndDate)));
        }
        // Days keep Monday-to-Sunday order, and the days line is left out when no day is set.
        ArrayList<String> days = new ArrayList<>();
        if (schedule.Monday) days.add(getString(R.string.monday));
        if (schedule.Tuesday) days.add(getString(R.string.tuesday));
        if (schedule.Wednesday) days.add(getString(R.string.wednesday));
        if (schedule.Thursday) days.add(getString(R.string.thursday));
        if (schedule.Friday) days.add(getString(R.string.friday));
        if (schedule.Saturday) days.add(getString(R.string.saturday));
        if (schedule.Sunday) days.add(getString(R.string.sunday));
        if (!days.isEmpty()) {
            lines.add(getString(R.string.schedule_days, TextUtils.join(", ", days)));
        }
        if (schedule.AfterHours) {
            lines.add(getString(R.string.schedule_after_hours));
        }
        if (!TextUtils.isEmpty(schedule.Comments)) {
            lines.add(getString(R.string.schedule_comments, schedule.Comments));
        }
        if (schedule.Purposes != null && !schedule.Purposes.isEmpty()) {
            lines.add(getString(R.string.schedule_purposes, TextUtils.join(", ", schedule.Purposes)));
        }
        if (schedule.Amenities != null && !schedule.Amenities.isEmpty()) {
            lines.add(getString(R.string.schedule_amenities, TextUtils.join(", ", schedule.Amenities)));
        }
        if (!TextUtils.isEmpty(schedule.PIN)) {
            lines.add(getString(R.string.schedule_pin, schedule.PIN));
        }
        if (!TextUtils.isEmpty(schedule.VehicleRegNo)) {
            // A missing make shows as empty, while a make without a registration number shows
            // nothing.
            lines.add(getString(R.string.schedule_vehicle, schedule.VehicleRegNo, schedule.VehicleMake != null ? schedule.VehicleMake : ""));
        }
        // Approved is a Boolean, so null (undecided) adds no line, while true or false shows yes
        // or no.
        if (schedule.Approved != null) {
            lines.add(getString(R.string.schedule_approved, getString(schedule.Approved ? R.string.yes : R.string.no)));
        }
        return TextUtils.join("\n", lines);
    }

    /**
     * Disabling both buttons keeps a second request from starting until the callback calls
     * setBusy(false).
     */
    private void setBusy(boolean busy) {
        loading.setVisibility(busy ? View.VISIBLE : View.GONE);
        btnPreBook.setEnabled(!busy);
        btnRemove.setEnabled(!busy);
    }

    /**
     * Removes the schedule (the regular stays a regular).
     */
    private void removeSchedule() {
        try {
            setBusy(true);
            String url = APIHelper.getBaseUrlWithPathString("Contacts/RemoveSchedule");

            Map<String, String> formData = new HashMap<>();
            formData.put("MemberNumber", AppData.getInstance().getMemberNumber());
            formData.put("DeviceToken", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            // VisitorSchedule is not null here, because the Remove button is hidden otherwise.
            formData.put("VisitorScheduleGuid", visitor.VisitorSchedule.VisitorScheduleGuid);

            apiHelper.postFormDataOperationResult(url, formData, (bSuccess, resultData, operationResult) -> {
                setBusy(false);
                // Success needs both the request and the server's operation result to succeed. Any
                // other outcome, including a null result, shows the delete-failed alert and keeps
                // the screen open.
                if (bSuccess && operationResult != null && operationResult.isSuccess()) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    DialogHelper.showAlertDialog(this, getString(R.string.cannot_delete_visitor_schedule));
                }
            });
        } catch (Exception e) {
            // An exception before the post means no callback will clear the busy state, so it is
            // cleared here.
            setBusy(false);
            ExceptionHelper.handleException(this, e);
        }
    }

    /**
     * 1 sends by WhatsApp, 2 by SMS, 3 shares, as VisitorFragment.notifyRegular does.
     */
    private void notifyRegular(Activity host, int messageType, String message) {
        String number = visitor.ContactNumber != null ? visitor.ContactNumber : "";
        // The host is MainActivity, not this screen, because this screen has already finished by
        // the time the type is chosen.
        if (messageType == 1) {
            AppData.getInstance().sendWhatsApp(message, number, host);
        } else if (messageType == 2) {
            AppData.getInstance().sendTextMessage(message, number, host);
        } else {
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message);
            host.startActivity(Intent.createChooser(share, getString(R.string.notify_regular)));
        }
    }

    /**
     * Sends Contacts/PreBookFavorite as VisitorFragment.RegularUpdate does: the schedule fields go
     * along only when the regular has a schedule. ReturnCode 200 is success.
     */
    private void preBook() {
        setBusy(true);

        // MessageFormat inserts the base URL, the member number and the PersonIdentifier into the
        // query string as given, without URL encoding.
        String url = MessageFormat.format("{0}Contacts/PreBookFavorite?ContactNumber={1}&PersonIdentifier={2}",
                AppData.getInstance().getBaseUrl(),
                AppData.getInstance().getMemberNumber(),
                visitor.PersonIdentifier);

        Map<String, Object> params = new HashMap<>();
        VisitorSchedule schedule = visitor.VisitorSchedule;
        if (schedule != null) {
            params.put("VisitorScheduleGuid", schedule.VisitorScheduleGuid);
            // Repeat is derived from the weekdays, not taken from schedule.Repeat. Monday alone
            // gives true, and no weekday at all gives false.
            params.put("Repeat", schedule.Monday | schedule.Tuesday | schedule.Wednesday | schedule.Thursday
                    | schedule.Friday | schedule.Saturday | schedule.Sunday);
            // The keys come from string resources, so those resource values must match the
            // server's form field names.
            params.put(getString(R.string.after_hours), schedule.AfterHours);
            params.put(getString(R.string.monday), schedule.Monday);
            params.put(getString(R.string.tuesday), schedule.Tuesday);
            params.put(getString(R.string.wednesday), schedule.Wednesday);
            params.put(getString(R.string.thursday), schedule.Thursday);
            params.put(getString(R.string.friday), schedule.Friday);
            params.put(getString(R.string.saturday), schedule.Saturday);
            params.put(getString(R.string.sunday), schedule.Sunday);
            params.put(getString(R.string.startdate), schedule.StartDate);
            params.put(getString(R.string.enddate), schedule.EndDate);
        }

        HttpClientHelper.POST(url, params, result -> {
            // Busy is cleared first, so the buttons come back on every outcome, including the
            // error and exception paths.
            setBusy(false);
            try {
                if (result.Error != null) {
                    ExceptionHelper.handleException(this, result.Error);
                    return;
                }
                // A missing JSON body or ReturnCode gives -1, which counts as failure, and a
                // missing Message gives an empty string.
                int returnCode = result.JSONObjectResult != null ? result.JSONObjectResult.optInt("ReturnCode", -1) : -1;
                String message = result.JSONObjectResult != null ? result.JSONObjectResult.optString("Message", "") : "";
                if (returnCode == 200) {
                    setResult(RESULT_OK);
                    // Finishing before the sheet is shown makes the sheet appear on MainActivity
                    // rather than on this closing screen.
                    finish();
                    // Back on the list, the visitor may be sent the reply's PIN message.
                    MainActivity main = ((AccessControlApplication) getApplication()).getMainActivity();
                    if (main != null && !TextUtils.isEmpty(message)) {
                        main.showMessageTypeActionSheet(type -> notifyRegular(main, type, message));
                    } else {
                        DialogHelper.showLongToast(this, getString(R.string.pre_book_done, visitor.VisitorName));
                    }
                } else {
                    // The server's own message is preferred, and the generic network error text is
                    // used only when that message is empty.
                    DialogHelper.showAlertDialog(this, getString(R.string.Network_Result_Error_Title),
                            TextUtils.isEmpty(message) ? getString(R.string.Network_Result_Error_Message) : message);
                }
            } catch (Exception e) {
                ExceptionHelper.handleException(this, e);
            }
        });
    }
}
