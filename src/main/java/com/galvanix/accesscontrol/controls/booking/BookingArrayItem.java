/*
 * Plain data holder for one booking row: case, status, visitor, time, phone and PIN.
 */
package com.galvanix.accesscontrol.controls.booking;

import java.util.Date;

public class BookingArrayItem {

    public String CaseID;
    public String StatusCode;
    public String VisitorName;
    public Date BookingDateTime;
    public String VisitorPhoneNumber;
    public String BookingPin;
}
