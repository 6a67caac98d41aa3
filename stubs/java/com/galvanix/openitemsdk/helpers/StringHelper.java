// Stand-in for the maker's SDK (not served anywhere), written from the app's calls.
package com.galvanix.openitemsdk.helpers;

import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.utils.PhoneNumberUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class StringHelper {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNullOrWhitespace(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static String UTF8URLEncode(String value) {
        if (value == null) return "";
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Two numbers are the same when their last 9 digits match (so "0821234567" equals "27821234567"). */
    public static boolean equalsMobileNumbers(String first, String second) {
        if (isNullOrEmpty(first) || isNullOrEmpty(second)) return false;
        return OpenItemData.getDigits9(first).equals(OpenItemData.getDigits9(second));
    }

    public static String getMapValueWithKeyNotNullOrEmpty(Map<String, String> map, String key, String defaultValue) {
        String value = map == null ? null : map.get(key);
        return isNullOrEmpty(value) ? defaultValue : value;
    }

    /** An international number ("27821234567") gets a "+"; local ("0...") and already prefixed numbers stay. */
    public static String prefixPhoneNumberWithPlusIfNeeded(String number) {
        if (isNullOrEmpty(number)) return "";
        String trimmed = number.trim();
        return trimmed.startsWith("+") || trimmed.startsWith("0") ? trimmed : "+" + trimmed;
    }

    /** Splits on the literal separator. */
    public static List<String> split(String value, String separator) {
        if (value == null) return new ArrayList<>();
        return Arrays.asList(value.split(Pattern.quote(separator), -1));
    }

    public static String trimStartChar(String value, char c) {
        if (value == null) return "";
        int start = 0;
        while (start < value.length() && value.charAt(start) == c) start++;
        return value.substring(start);
    }

    public static boolean validateMobileNumber(String number) {
        return PhoneNumberUtil.validatePhoneNumber(number);
    }
}
