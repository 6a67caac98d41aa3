// Stand-in for the maker's SDK (not served anywhere), written from the app's calls.
package com.galvanix.openitemsdk.utils;

public class PhoneNumberUtil {

    /** 9 to 15 digits, optionally after a "+"; spaces, dashes and brackets are ignored. */
    public static boolean validatePhoneNumber(String number) {
        if (number == null) return false;
        return number.replaceAll("[\\s\\-()]", "").matches("\\+?\\d{9,15}");
    }
}
