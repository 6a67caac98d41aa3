// Stand-in for the maker's SDK (not served): ScanResultActivity, written from the app's calls.
package com.galvanix.openitemsdk.scan;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the typed registration number or the scanned licence data it is given. */
public class ScanResultActivity extends AppCompatActivity {
    public static final String SCAN_RESULT_EXTRA_REGNO = "SCAN_RESULT_EXTRA_REGNO";
    public static final String SCAN_RESULT_EXTRA_BARCODE = "SCAN_RESULT_EXTRA_BARCODE";
    public static final String SCAN_RESULT_EXTRA_BARCODE_RAW = "SCAN_RESULT_EXTRA_BARCODE_RAW";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Scan result");

        String regNo = getIntent().getStringExtra(SCAN_RESULT_EXTRA_REGNO);
        String barcode = getIntent().getStringExtra(SCAN_RESULT_EXTRA_BARCODE);
        byte[] barcodeRaw = getIntent().getByteArrayExtra(SCAN_RESULT_EXTRA_BARCODE_RAW);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        if (regNo != null && !regNo.isEmpty()) {
            addText(layout, "Registration number", regNo);
        }
        if (barcode != null && !barcode.isEmpty()) {
            addText(layout, "Scanned licence data", barcode);
        }
        if (barcodeRaw != null) {
            addText(layout, "Raw data", barcodeRaw.length + " bytes");
        }
        if (layout.getChildCount() == 0) {
            addText(layout, "Scan result", "Nothing was scanned or entered.");
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    private void addText(LinearLayout layout, String label, String value) {
        TextView labelView = new TextView(this);
        labelView.setText(label);
        labelView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        layout.addView(labelView);
        TextView valueView = new TextView(this);
        valueView.setText(value);
        valueView.setTextIsSelectable(true);
        valueView.setPadding(0, 0, 0, Math.round(16 * getResources().getDisplayMetrics().density));
        layout.addView(valueView);
    }
}
