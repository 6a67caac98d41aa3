/*
 * Stand-in for the 1gravity ContactPicker library (com.onegravity.contactpicker), which no registry serves.
 * AUTOMATIC: the contacts provider's own display-name order.
 */
package com.onegravity.contactpicker.contact;

public enum ContactSortOrder {
    AUTOMATIC
}
