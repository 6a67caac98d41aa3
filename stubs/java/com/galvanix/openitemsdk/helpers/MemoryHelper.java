// Stand-in for the maker's SDK (not served anywhere), written from the app's calls.
package com.galvanix.openitemsdk.helpers;

import java.util.Locale;

public class MemoryHelper {

    public static String getMemoryUsageString() {
        Runtime runtime = Runtime.getRuntime();
        long usedMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
        long maxMb = runtime.maxMemory() / (1024 * 1024);
        return String.format(Locale.US, "Memory used: %d MB of %d MB (free: %d MB)", usedMb, maxMb, maxMb - usedMb);
    }
}
