/*
 * Stand-in for the Microblink PDF417 scanner SDK (com.microblink), which runs only under its vendor's licence key.
 * Its scan screen: this stand-in has no valid key, so it refuses every key and returns no results.
 */
package com.microblink.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class Pdf417ScanActivity extends Activity {
    private static final String TAG = "Pdf417ScanActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = getIntent().getStringExtra("EXTRAS_LICENSE_KEY");
        String message = (key == null || key.isEmpty()) ? "No scanner licence key given" : "The scanner licence key is not valid";
        Log.e(TAG, message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
