/*
 * Plain data holder for an advance booking's visitor details, time, booking type and delivery
 * method.
 */
package com.galvanix.accesscontrol.controls.booking;

import java.util.Date;

public class AdvancedBooking {
    public String  VisitorType;
    public String  VisitorName;
    public String  VisitorPhoneNumber;
    public Date BookingDateTime;
    public String  DeliveryMethod;
    public String  BookingType;
    public String  VisitorEmail;
}
