/*
 * Collects a typed name and phone number and stores them in the shared AppData as the selected
 * person, the same way a picked contact is stored. Book hands them to the application's
 * MainActivity to fetch the PIN message and then finishes with RESULT_OK. Cancel only finishes,
 * and nothing is stored.
 */
package com.galvanix.accesscontrol.controls.regulars;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galvanix.accesscontrol.AccessControlApplication;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.openitemsdk.helpers.DialogHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;

/**
 * Takes a prospective visitor's name and number and books them like a picked contact: the PIN
 * message comes from the running MainActivity, which shows the send options once this screen
 * has finished.
 */
public class ProspectiveVisitorActivity extends AppCompatActivity {

    private EditText etName;
    private EditText etNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prospective_visitor_activity);

        TextView title = findViewById(R.id.tvProspectiveVisitorTitle);
        title.setText(AppData.getInstance().getMobileAppProspectiveVisitorName());
        etName = findViewById(R.id.etProspectiveVisitorName);
        etNumber = findViewById(R.id.etProspectiveVisitorNumber);

        findViewById(R.id.btnProspectiveVisitorCancel).setOnClickListener(v -> finish());
        findViewById(R.id.btnProspectiveVisitorBook).setOnClickListener(v -> book());
    }

    private void book() {
        // Both values are trimmed, so a number made only of spaces becomes empty and is refused
        // below.
        AppData.getInstance().selectedPersonName = etName.getText().toString().trim();
        AppData.getInstance().setSelectedPhoneNumber(etNumber.getText().toString().trim());
        // A prospective visitor has no case date, so any date left from an earlier selection is
        // cleared before booking.
        AppData.getInstance().selectedCaseDate = null;
        // The number is read back through the getter, so the check tests what
        // setSelectedPhoneNumber stored rather than the raw text.
        if (StringHelper.isNullOrEmpty(AppData.getInstance().getSelectedPhoneNumber())) {
            DialogHelper.showAlertDialog(this, getString(R.string.no_phone_numbers_valid), getString(R.string.no_phone_number_message));
        } else {
            ((AccessControlApplication) getApplication()).getMainActivity().getPINMessageAndShowActionSheet(AppData.getInstance().getSelectedPhoneNumber(), AppData.getInstance().selectedPersonName, AppData.getInstance().selectedCaseDate);
            setResult(RESULT_OK);
            finish();
        }
    }
}
