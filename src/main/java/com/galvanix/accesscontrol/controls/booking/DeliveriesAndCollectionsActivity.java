/*
 * Runs a booking form for a delivery, collection or service. The user picks a type from a fixed
 * list, enters or picks a company, adds an optional reference number and chooses start and end
 * dates, and Done posts them as form data to the server. Each date field shows formatted text and
 * keeps the Date itself in its view tag. The two pickers keep start no later than end, and start
 * stays within 30 days of its current value. ButterKnife.bind must run before the bind* methods,
 * and the activity ends with RESULT_OK after a successful request or RESULT_CANCELED on Cancel.
 */
package com.galvanix.accesscontrol.controls.booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.DateHelper;
import com.galvanix.openitemsdk.helpers.DialogHelper;
import com.galvanix.openitemsdk.helpers.ExceptionHelper;
import com.galvanix.openitemsdk.helpers.Logger;
import com.galvanix.openitemsdk.helpers.communication.RealmHelper;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;
import com.galvanix.openitemsdk.helpers.http.HttpResponseResult;

import org.json.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The activity that shows deliveries and collections form.
 */
public class DeliveriesAndCollectionsActivity extends AppCompatActivity {

    /**
     * Log tag for the request trace written in addDeliveryAndCollection.
     */
    private static final String TAG = DeliveriesAndCollectionsActivity.class.getSimpleName();

    @BindView(R.id.title) TextView header;

    @BindView(R.id.done) Button doneButton;

    @BindView(R.id.cancel) Button cancelButton;

    @BindView(R.id.container) LinearLayout container;

    @BindView(R.id.etTypeOfService) EditText typeOfService;
    @BindView(R.id.etCompanyName) AutoCompleteTextView companyName;
    @BindView(R.id.etReferenceNumber) EditText referenceNumber;

    /**
     * The text of each date field is for display only; every read of the date goes through its
     * tag, which setStartDate and setEndDate keep in step with the text.
     */
    @BindView(R.id.etScheduleStartDate) EditText startDate;
    @BindView(R.id.etScheduleEndDate) EditText endDate;
    /**
     * Shown while the POST is in flight and hidden as the first step of its callback.
     */
    @BindView(R.id.loading) View loading;

    /**
     * Defaults for the result dialogs, used when the response carries no "Message".
     */
    @BindString(R.string.DeliveriesCollections_Success_Title) String successTitle;
    @BindString(R.string.DeliveriesCollections_Success_Message) String successMsg;
    @BindString(R.string.Network_Result_Error_Title) String errorTitle;
    @BindString(R.string.Network_Result_Error_Message) String errorMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sits inside the try, so any failure during setup goes to ExceptionHelper.
        // setContentView must come before bind, because bind looks the views up, and the bind*
        // calls must follow bind, because they use the bound fields.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.deliveries_collections_activity);
            ButterKnife.bind(this);

            bindFields();
            bindDefaults();
            bindListeners();
        } catch (Exception e) {
            ExceptionHelper.handleException(this, e);
        }
    }

    void bindFields() {
        header.setText(getString(R.string.DeliveriesCollections_Title));
        // Starts with focus on the container rather than on one of the input fields.
        container.requestFocus();

        // Get company names
        try {
            // With no names in the "Companies" group no adapter is set, and the company field
            // stays free text entry.
            String[] itemNames = RealmHelper.findLookupItemNamesByGroupName("Companies");
            if (itemNames.length > 0) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, itemNames);
                companyName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                companyName.setAdapter(adapter);
            }
        } catch (Exception e) {
            ExceptionHelper.handleException(this, e);
        }
    }

    void bindListeners() {
        typeOfService.setOnClickListener(v -> selectTypeOfService());

        startDate.setOnClickListener(v -> selectStartDate());

        endDate.setOnClickListener(v -> selectEndDate());

        doneButton.setOnClickListener(v -> donePressed());

        cancelButton.setOnClickListener(v -> cancelPressed());
    }

    /**
     * Both tags start as today at the current time of day, so each picker has a non-null default
     * before the user taps a field.
     */
    void bindDefaults() {
        Date today = new Date();
        setStartDate(today);
        setEndDate(today);
    }

    void selectTypeOfService() {
        try {

            // Set items
            String[] items = { "Delivery", "Collection" , "Service"};
            ArrayList<DialogHelper.ListDialogItem> listItems = new ArrayList<>();
            for (String s : items) {
                listItems.add(new StringListDialogItem(s));
            }

            // Show list
            DialogHelper.showListDialog(getString(R.string.DeliveriesCollections_TypeOfService), listItems,
                    android.R.layout.simple_list_item_1, this, (dialog, which, item) -> {
                        typeOfService.setText(item);
                        companyName.requestFocus();
                    });
        } catch (Exception e) {
            ExceptionHelper.handleException(this, e);
        }
    }

    void selectStartDate() {
        Date date = (Date) startDate.getTag();
        // 30 limits the new start to at most 30 days after the current start value; the end picker
        // passes -1, which means no upper limit.
        showDatePicker(date, 30,
                (view, year, monthOfYear, dayOfMonth) -> {
                    // The picked day becomes local midnight. If the end now falls before it, the
                    // end is moved to the same day, so start never passes end: for example, end 5
                    // May and a new start of 9 May gives both dates 9 May.
                    GregorianCalendar gCal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                    Date newDate = gCal.getTime();
                    setStartDate(newDate);
                    if (endDate.getTag() != null) {
                        Date endDate = (Date) this.endDate.getTag();
                        if (endDate.before(newDate)) {
                            setEndDate(newDate);
                        }
                    }
                });
    }

    void setStartDate(Date date) {
        // Uses the default medium-style format for the device locale.
        DateFormat dateFormat = DateFormat.getDateInstance();
        startDate.setText(dateFormat.format(date));
        startDate.setTag(date);
    }

    void selectEndDate() {
        Date date = (Date) endDate.getTag();
        showDatePicker(date, -1,
                (view, year, monthOfYear, dayOfMonth) -> {
                    GregorianCalendar gCal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                    Date newDate = gCal.getTime();
                    setEndDate(newDate);

                    // Mirror of the start case: an end picked before the start pulls the start
                    // back to the same day.
                    if (startDate.getTag() != null) {
                        Date startDate = (Date) this.startDate.getTag();
                        if (startDate.after(newDate)) {
                            setStartDate(newDate);
                        }
                    }
                });
    }

    void setEndDate(Date date) {
        DateFormat dateFormat = DateFormat.getDateInstance();
        endDate.setText(dateFormat.format(date));
        endDate.setTag(date);
    }

    /**
     * The earliest date is today and the latest counts from defaultDate; a negative maxDays skips
     * the latest-date check.
     */
    void showDatePicker(Date defaultDate, int maxDays, DatePickerDialog.OnDateSetListener dateSetListener) {
        // The picker opens on the day held in defaultDate.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(defaultDate);
        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        // Captured once when the dialog is built, including the time of day.
        Calendar today = Calendar.getInstance();
        // Show date picker
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                (view, selectedYear, selectedMonth, selectedDay) -> {
                    // Only the date fields are replaced, so the selection keeps the current time
                    // of day. Picking today therefore compares equal to or later than today and
                    // passes, while any earlier day fails.
                    Calendar calSelectedDate = Calendar.getInstance();
                    calSelectedDate.set(Calendar.YEAR, selectedYear);
                    calSelectedDate.set(Calendar.MONTH, selectedMonth);
                    calSelectedDate.set(Calendar.DAY_OF_MONTH, selectedDay);

                    // Must be future date
                    if (calSelectedDate.compareTo(today) < 0) {
                        // A rejected day never reaches dateSetListener; the picker reopens on the
                        // original defaultDate, not on the rejected day.
                        new AlertDialog.Builder(this)
                                .setMessage(getResources().getString(R.string.future_date_message))
                                .setPositiveButton(getString(R.string.ok), (dialoginterface, i) ->
                                        showDatePicker(defaultDate, maxDays, dateSetListener))
                                .show();
                        return;
                    }

                    // Check max date
                    if (maxDays >= 0) {
                        Calendar maxDate = Calendar.getInstance();
                        maxDate.setTime(defaultDate);
                        // The whole last day counts, whatever the time of day the selection carries.
                        maxDate.add(Calendar.DAY_OF_MONTH, maxDays + 1);
                        if (calSelectedDate.compareTo(maxDate) >= 0) {
                            new AlertDialog.Builder(this)
                                    .setMessage(String.format(Locale.ENGLISH,
                                            getResources().getString(R.string.specify_date_message)
                                                    + " %s " +
                                                    getResources().getString(R.string.specify_date_message_days),
                                            maxDays))
                                    .setPositiveButton(getString(R.string.ok), (dialoginterface, i) ->
                                            showDatePicker(defaultDate, maxDays, dateSetListener))
                                    .show();
                            return;
                        }
                    }

                    // Reached only when both checks pass.
                    dateSetListener.onDateSet(view, selectedYear, selectedMonth, selectedDay);
                },
                year, monthOfYear, dayOfMonth);

        datePickerDialog.show();
    }

    private void referenceNumberTextChanged() {
    }

    /**
     * The reference number is not required, so Title may be sent empty.
     */
    private boolean isFormValid() {
        return !TextUtils.isEmpty(typeOfService.getText().toString())
                && !TextUtils.isEmpty(companyName.getText().toString())
                && !TextUtils.isEmpty(startDate.getText().toString())
                && !TextUtils.isEmpty(endDate.getText().toString());
    }

    private void donePressed() {

        // The toast is shown and the form stays open; nothing is sent.
        if (!isFormValid()) {
            Toast.makeText(this, getResources().getString(R.string.details_toast_message), Toast.LENGTH_SHORT).show();
            return;
        }

        String description = typeOfService.getText().toString();
        String company = companyName.getText().toString();
        String title = referenceNumber.getText().toString();
        // The tags always hold a Date here, because bindDefaults and the pickers only store values
        // through the setters.
        Date contractorStartDate = (Date) startDate.getTag();
        Date contractorEndDate = (Date) endDate.getTag();

        addDeliveryAndCollection(description, company, title, contractorStartDate, contractorEndDate);
    }

    private void cancelPressed() {
        finishWithCancel();
    }

    /**
     * RESULT_OK is set only from the buttons of the success dialog.
     */
    private void finishWithSuccess() {

        // Finish
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void finishWithCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    protected void showLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        loading.setVisibility(View.GONE);
    }

    private void addDeliveryAndCollection(@NonNull String description,
                                          @NonNull String company, @NonNull String title,
                                          @NonNull Date startDate, @NonNull Date endDate) {

        Logger.d(TAG, String.format(Locale.ENGLISH, "addDeliveryAndCollection: type=%s; company=%s; start=%s; end=%s;",
                description, company, startDate, endDate));

        // Only the date part reaches the server; the time of day held in the tags is dropped.
        String startDateStr = DateHelper.getDateOnlyFormatted(startDate);
        String endDateStr = DateHelper.getDateOnlyFormatted(endDate);

        // Send request
        String url = APIHelper.getBaseUrlWithPathString("/Cases/CreateCollectionsDeliveriesJSON");

        // POST parameters
        showLoading();
        Map<String, String> params = new HashMap<>();
        params.put("Description", description);
        params.put("Company", company);
        params.put("Title", title);
        params.put("StartDate", startDateStr);
        params.put("EndDate", endDateStr);
        // ContactNumber comes from the member number held in AppData, not from the form.
        params.put("ContactNumber", AppData.getInstance().getMemberNumber());

        // Send request
        HttpClientHelper.volleyPOSTFormData(url, params, (HttpResponseResult result) -> {

            // Process the response
            try {
                hideLoading();

                // -1 is the fallback, so a response with no JSON object or no "ReturnCode" takes
                // the error branch.
                int returnCode = -1;
                // A null result shows a generic dialog, and a transport error goes to
                // ExceptionHelper. Neither path finishes the activity, so the user can press Done
                // again.
                if (result == null || result.Error != null) {
                    if (result == null) {
                        DialogHelper.showAlertDialog(this, errorTitle, getResources().getString(R.string.service_request_error_message));
                    } else if (result.Error != null) {
                        ExceptionHelper.handleException(this, result.Error);
                    }
                } else {

                    // Get return code and message
                    if (result.JSONObjectResult != null) {
                        JSONObject obj = result.JSONObjectResult;
                        returnCode = obj.optInt("ReturnCode", -1);
                    }

                    // Check return code
                    if (returnCode == 200) {

                        // Get message
                        String message = this.successMsg;
                        if (result.JSONObjectResult != null) {
                            JSONObject obj = result.JSONObjectResult;
                            // The server's "Message" is preferred and successMsg is the fallback;
                            // the same text is shown and shared.
                            message = obj.optString("Message", this.successMsg);
                        }
                        final String shareMessage = message;

                        // Show message with share option
                        new AlertDialog.Builder(this)
                                .setTitle(successTitle)
                                .setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton("OK", (dialog, which) -> finishWithSuccess())
                                .setNeutralButton(getString(R.string.share), (dialog, which) -> {
                                    // Opens a chooser that shares the message as plain text, then
                                    // ends this activity.
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                                    sendIntent.setType("text/plain");
                                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
                                    finishWithSuccess();
                                })
                                .show();
                    } else {

                        // Show message
                        String message = this.errorMsg;
                        if (result.JSONObjectResult != null) {
                            JSONObject obj = result.JSONObjectResult;
                            message = obj.optString("Message", this.errorMsg);
                        }
                        // The error dialog leaves the form open with its values kept.
                        DialogHelper.showAlertDialog(this, errorTitle, message);
                    }
                }
            } catch (Exception e) {
                // Catches failures while handling the response, for example in building the
                // dialogs.
                ExceptionHelper.handleException(this, e);
            }
        });
    }

    /**
     * Wraps a plain string as a list dialog entry, with the same string as both the shown title
     * and the item.
     */
    class StringListDialogItem implements DialogHelper.ListDialogItem {
        String title;
        String item;

        StringListDialogItem(String item) {
            this.title = item;
            this.item = item;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getItem() {
            return item;
        }
    }
}
