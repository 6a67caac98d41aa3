// Stand-in for the maker's SDK (not served): the voice-clearance (VoIP) call screen, written from the app's calls.
// A plain stand-in: this device has no VoIP calling, so this screen shows the number it was asked to call and places no call.
package com.galvanix.openitemsdk.workitemlist;

import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class VoiceClearanceActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Voice clearance");
        Uri data = getIntent().getData();
        String number = data != null ? data.getSchemeSpecificPart() : "";
        TextView text = new TextView(this);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText("Call to " + number + "\n\nVoice calls are not available on this device.");
        setContentView(text);
    }
}
