// Stand-in for the maker's SDK (not served): the guard's test-gate screen, written from the app's calls.
// A plain stand-in: this device has no gate hardware, so this screen only says it is not present.
package com.galvanix.openitemsdk.helpers.tcp;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class TestOpenGateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Test gate");
        TextView text = new TextView(this);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText("Gate hardware is not present on this device.");
        setContentView(text);
    }
}
