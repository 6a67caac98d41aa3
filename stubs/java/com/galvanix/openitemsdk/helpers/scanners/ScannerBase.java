// Stand-in for the maker's SDK (not served): ScannerBase, written from the app's calls.
// A plain stand-in: this device has no hardware scanner or printer, so printing is only logged.
package com.galvanix.openitemsdk.helpers.scanners;

import android.util.Log;

public class ScannerBase {
    private static final String TAG = "ScannerBase";

    public enum RFIDType { NONE }

    public enum NfcType { NONE }

    public void printToPrinter(String text) {
        Log.i(TAG, "No printer on this device; not printed: " + text);
    }
}
