// Stand-in for the maker's SDK (not served): CallHelper, written from the app's calls.
package com.galvanix.openitemsdk.helpers;

import android.content.Intent;
import android.net.Uri;

public class CallHelper {

    /** Calls the number straight away (needs CALL_PHONE). */
    public static Intent intentForPhoneNumber(String phoneNumber) {
        return new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
    }

    /** Opens the dialler with the number filled in. */
    public static Intent intentDialForPhoneNumber(String phoneNumber) {
        return new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
    }
}
