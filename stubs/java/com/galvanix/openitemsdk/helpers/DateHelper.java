// Stand-in for the maker's SDK (not served anywhere), written from the app's calls.
package com.galvanix.openitemsdk.helpers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateHelper {

    /** The date as the server reads it: yyyy-MM-dd. */
    public static String getDateOnlyFormatted(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    public static DateFormat getTimeOnlyFormatter() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault());
    }
}
