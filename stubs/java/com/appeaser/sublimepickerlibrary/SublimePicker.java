/*
 * Stand-in for the SublimePicker library (com.appeaser.sublimepickerlibrary), which no registry serves.
 * A date and time picker view: a DatePicker, a TimePicker and Cancel / OK buttons, built in code.
 */
package com.appeaser.sublimepickerlibrary;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.util.Calendar;

public class SublimePicker extends FrameLayout {
    private static final String TAG = "SublimePicker";

    private final DatePicker datePicker;
    private final TimePicker timePicker;
    private SublimeListenerAdapter listener;

    public SublimePicker(Context context) {
        super(context);
        datePicker = new DatePicker(context);
        timePicker = new TimePicker(context);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(datePicker);
        content.addView(timePicker);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> {
            if (listener != null) listener.onCancelled();
        });
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> onOk());
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        content.addView(buttons);

        ScrollView scroll = new ScrollView(context);
        scroll.addView(content);
        addView(scroll);
    }

    public void initializePicker(SublimeOptions options, SublimeListenerAdapter listener) {
        this.listener = listener;
        if (options == null) options = new SublimeOptions();
        // A date range request is only logged in this stub, which keeps a single date, whereas the
        // library lets the user pick a range.
        if (options.canPickDateRange()) {
            Log.w(TAG, "Date ranges are not supported; picking a single date.");
        }
        Calendar date = options.getDate();
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(options.is24HourView());
        timePicker.setCurrentHour(options.getHourOfDay());
        timePicker.setCurrentMinute(options.getMinute());
    }

    private void onOk() {
        if (listener == null) return;
        int hourOfDay = timePicker.getCurrentHour();
        int minute = timePicker.getCurrentMinute();
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), hourOfDay, minute);
        // The recurrence is always DOES_NOT_REPEAT with a null rule in this stub, while the
        // library offers a recurrence picker.
        listener.onDateTimeRecurrenceSet(this, new SelectedDate(date), hourOfDay, minute,
                SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT, null);
    }
}
