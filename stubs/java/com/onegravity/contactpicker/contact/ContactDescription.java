/*
 * Stand-in for the 1gravity ContactPicker library (com.onegravity.contactpicker), which no registry serves.
 * What the picker shows under each contact's name.
 */
package com.onegravity.contactpicker.contact;

public enum ContactDescription {
    NONE,
    ADDRESS,
    EMAIL,
    PHONE
}
