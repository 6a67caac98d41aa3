// Stand-in for the maker's SDK (not served): the ExID verify/register screen, written from the app's calls.
// A plain stand-in: this device has no ExID reader, so this screen only says it is not present.
package com.galvanix.openitemsdk.helpers.exid;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class TestExIDActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("ExID");
        TextView text = new TextView(this);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText("ExID hardware is not present on this device.");
        setContentView(text);
    }
}
