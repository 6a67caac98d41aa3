/*
 * Stand-in for the 1gravity ContactPicker library (com.onegravity.contactpicker), which no registry serves.
 * The badge shape asked for; this stand-in's rows show text only.
 */
package com.onegravity.contactpicker.picture;

public enum ContactPictureType {
    ROUND
}
