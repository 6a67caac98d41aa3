// Stand-in for the maker's SDK (not served): ScanHelper, written from the app's calls.
// A plain stand-in: this device has no hardware scanner or printer.
package com.galvanix.openitemsdk.helpers.scanners;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class ScanHelper {
    private static final String TAG = "ScanHelper";

    public static boolean canPrint() {
        return false;
    }

    /** Always null: there is no hardware scanner on this device. */
    public static ScannerBase getHardwareScanner(Object listener, Activity activity, Context context, boolean enableBarcode,
                                                 ScannerBase.RFIDType rfidType, ScannerBase.NfcType nfcType, Object options) {
        Log.i(TAG, "No hardware scanner on this device.");
        return null;
    }
}
