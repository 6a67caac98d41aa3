package com.galvanix.accesscontrol.controls.regulars;

import java.util.ArrayList;
import java.util.Date;

/**
 * A regular's schedule as the server sends it. The weekday, date and AfterHours names are also the
 * form field names sent with Contacts/PreBookFavorite.
 */
public class VisitorSchedule {

    public String VisitorScheduleGuid;
    public String VisitorName;
    public Date StartDate;
    public Date EndDate;
    public boolean Repeat;
    public boolean AfterHours;
    public boolean Monday;
    public boolean Tuesday;
    public boolean Wednesday;
    public boolean Thursday;
    public boolean Friday;
    public boolean Saturday;
    public boolean Sunday;
    public String Comments;
    public ArrayList<String> Purposes;
    public ArrayList<String> Amenities;
    public String PIN;
    public String VehicleRegNo;
    public String VehicleMake;
    /** Null while the estate has not decided. */
    public Boolean Approved;

    @Override
    public String toString() {
        return "VisitorSchedule{" + VisitorScheduleGuid + ", " + VisitorName + ", " + StartDate + " - " + EndDate
                + ", Repeat=" + Repeat + ", AfterHours=" + AfterHours
                + ", days=" + (Monday ? "M" : "-") + (Tuesday ? "T" : "-") + (Wednesday ? "W" : "-")
                + (Thursday ? "T" : "-") + (Friday ? "F" : "-") + (Saturday ? "S" : "-") + (Sunday ? "S" : "-")
                + ", Approved=" + Approved + "}";
    }
}
