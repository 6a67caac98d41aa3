// Stand-in for the maker's SDK (not served anywhere), written from the app's calls.
package com.galvanix.openitemsdk.helpers;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Lenient readers: a missing key gives null (false for getBoolean). */
public class JSONHelper {
    private static final Pattern MS_JSON_DATE = Pattern.compile("/Date\\((-?\\d+)");
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    /** The value as text; a JSON null reads as "null". */
    public static String getString(JSONObject json, String key) {
        if (json == null || !json.has(key)) return null;
        return json.optString(key);
    }

    public static boolean getBoolean(JSONObject json, String key) {
        return json != null && json.optBoolean(key, false);
    }

    public static Boolean getNullableBoolean(JSONObject json, String key) throws JSONException {
        if (json == null || !json.has(key) || json.isNull(key)) return null;
        return json.getBoolean(key);
    }

    public static UUID getUUID(JSONObject json, String key) {
        String value = getString(json, key);
        if (value == null || value.isEmpty() || "null".equals(value)) return null;
        return UUID.fromString(value);
    }

    /** Reads epoch milliseconds, "/Date(ms)/" or ISO-8601 text (local time when it has no zone). */
    public static Date getDate(JSONObject json, String key) throws JSONException {
        if (json == null || !json.has(key) || json.isNull(key)) return null;
        Object raw = json.get(key);
        if (raw instanceof Number) return new Date(((Number) raw).longValue());
        String value = raw.toString().trim();
        if (value.isEmpty()) return null;

        Matcher matcher = MS_JSON_DATE.matcher(value);
        if (matcher.find()) return new Date(Long.parseLong(matcher.group(1)));

        String text = value.replaceFirst("(\\.\\d{3})\\d+", "$1")
                .replaceFirst("Z$", "+0000")
                .replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) return date;
        }
        throw new JSONException("Unreadable date in " + key + ": " + value);
    }
}
