/*
 * Stand-in for the SublimePicker library (com.appeaser.sublimepickerlibrary), which no registry serves.
 * The callbacks of a SublimePicker: OK hands over the chosen date and time, Cancel calls onCancelled.
 */
package com.appeaser.sublimepickerlibrary.helpers;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

public abstract class SublimeListenerAdapter {

    /** The picker offers no recurrence: the option is DOES_NOT_REPEAT and the rule null. */
    public abstract void onDateTimeRecurrenceSet(SublimePicker sublimeMaterialPicker, SelectedDate selectedDate,
                                                 int hourOfDay, int minute,
                                                 SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
                                                 String recurrenceRule);

    public void onCancelled() {
    }
}
