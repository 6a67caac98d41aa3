/*
 * Stand-in for the SublimePicker library (com.appeaser.sublimepickerlibrary), which no registry serves.
 * The date chosen in a SublimePicker.
 */
package com.appeaser.sublimepickerlibrary.datepicker;

import java.util.Calendar;

public class SelectedDate {
    private final Calendar date;

    public SelectedDate(Calendar date) {
        this.date = date;
    }
}
