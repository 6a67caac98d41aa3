/*
 * Stand-in for the 1gravity ContactPicker library (com.onegravity.contactpicker), which no registry serves.
 * A picked contact: its display name and its phone numbers by ContactsContract phone type.
 */
package com.onegravity.contactpicker.contact;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class Contact implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String displayName;
    private final LinkedHashMap<Integer, String> phones = new LinkedHashMap<>();

    public Contact(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Keeps the first number of each type (ContactsContract.CommonDataKinds.Phone.TYPE_*). */
    public void addPhone(int type, String number) {
        if (!phones.containsKey(type)) {
            phones.put(type, number);
        }
    }

    /**
     * The number of the given phone type; a contact without a number of that type gives its first
     * number, and a contact without numbers gives null.
     */
    public String getPhone(int type) {
        String number = phones.get(type);
        if (number == null && !phones.isEmpty()) {
            number = phones.values().iterator().next();
        }
        return number;
    }

    public boolean hasPhone() {
        return !phones.isEmpty();
    }
}
