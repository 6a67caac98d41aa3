/*
 * Stand-in for the SublimePicker library (com.appeaser.sublimepickerlibrary), which no registry serves.
 * The date and time a SublimePicker starts at.
 */
package com.appeaser.sublimepickerlibrary.helpers;

import java.util.Calendar;

public class SublimeOptions {
    private boolean canPickDateRange;
    private Calendar date = Calendar.getInstance();
    private int hourOfDay = date.get(Calendar.HOUR_OF_DAY);
    private int minute = date.get(Calendar.MINUTE);
    private boolean is24HourView;

    /** This stand-in picks single dates only; true is logged by the picker and ignored. */
    public SublimeOptions setCanPickDateRange(boolean canPickDateRange) {
        this.canPickDateRange = canPickDateRange;
        return this;
    }

    public SublimeOptions setDateParams(Calendar date) {
        this.date = date;
        return this;
    }

    public SublimeOptions setTimeParams(int hourOfDay, int minute, boolean is24HourView) {
        this.hourOfDay = hourOfDay;
        this.minute = minute;
        this.is24HourView = is24HourView;
        return this;
    }

    public boolean canPickDateRange() {
        return canPickDateRange;
    }

    public Calendar getDate() {
        return date;
    }

    public int getHourOfDay() {
        return hourOfDay;
    }

    public int getMinute() {
        return minute;
    }

    public boolean is24HourView() {
        return is24HourView;
    }
}
