package com.galvanix.accesscontrol.controls.regulars;

/**
 * One regular in the regulars list. VisitorSchedule is null for a regular without a schedule, and
 * isSelected marks the regular for deletion in delete mode.
 */
public class VisitorArrayItem {

    public String VisitorName;
    public String PersonIdentifier;
    public String ContactNumber;
    public VisitorSchedule VisitorSchedule;
    public boolean isSelected;
}
