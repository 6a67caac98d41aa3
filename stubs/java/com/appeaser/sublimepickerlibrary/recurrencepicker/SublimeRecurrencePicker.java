/*
 * Stand-in for the SublimePicker library (com.appeaser.sublimepickerlibrary), which no registry serves.
 * Only the recurrence option type; this stand-in's picker offers no recurrence.
 */
package com.appeaser.sublimepickerlibrary.recurrencepicker;

public final class SublimeRecurrencePicker {

    public enum RecurrenceOption {
        DOES_NOT_REPEAT
    }

    private SublimeRecurrencePicker() {
    }
}
