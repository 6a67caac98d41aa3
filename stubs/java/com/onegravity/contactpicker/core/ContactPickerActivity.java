/*
 * Stand-in for the 1gravity ContactPicker library (com.onegravity.contactpicker), which no registry serves.
 * Lists the device's contacts from ContactsContract and returns the chosen ones as an ArrayList of Contact.
 */
package com.onegravity.contactpicker.core;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.onegravity.contactpicker.contact.Contact;
import com.onegravity.contactpicker.contact.ContactDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * With EXTRA_SHOW_CHECK_ALL the list is multiple choice with a "Check all" button, otherwise single
 * choice. OK returns RESULT_OK with the checked contacts under RESULT_CONTACT_DATA; Back cancels.
 */
public class ContactPickerActivity extends Activity {
    // The values equal the names: callers also use them as literals.
    public static final String EXTRA_CONTACT_BADGE_TYPE = "EXTRA_CONTACT_BADGE_TYPE";
    public static final String EXTRA_SHOW_CHECK_ALL = "EXTRA_SHOW_CHECK_ALL";
    public static final String EXTRA_CONTACT_DESCRIPTION = "EXTRA_CONTACT_DESCRIPTION";
    public static final String EXTRA_CONTACT_DESCRIPTION_TYPE = "EXTRA_CONTACT_DESCRIPTION_TYPE";
    public static final String EXTRA_CONTACT_SORT_ORDER = "EXTRA_CONTACT_SORT_ORDER";
    public static final String EXTRA_ONLY_CONTACTS_WITH_PHONE = "EXTRA_ONLY_CONTACTS_WITH_PHONE";
    public static final String RESULT_CONTACT_DATA = "RESULT_CONTACT_DATA";

    private static final String TAG = "ContactPickerActivity";

    private final ArrayList<Contact> contacts = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean multiple = intent.getBooleanExtra(EXTRA_SHOW_CHECK_ALL, false);
        String descriptionName = intent.getStringExtra(EXTRA_CONTACT_DESCRIPTION);
        ContactDescription description = descriptionName == null ? ContactDescription.NONE : ContactDescription.valueOf(descriptionName);

        // EXTRA_CONTACT_BADGE_TYPE and EXTRA_CONTACT_SORT_ORDER are never read here, so rows are
        // text only and always in the provider's display-name order, whereas the library shows
        // each contact's picture in the badge shape asked for and sorts as the extra asks.
        ArrayList<String> labels = loadContacts(description,
                intent.getIntExtra(EXTRA_CONTACT_DESCRIPTION_TYPE, -1),
                intent.getBooleanExtra(EXTRA_ONLY_CONTACTS_WITH_PHONE, false));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        listView = new ListView(this);
        listView.setChoiceMode(multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(this, multiple
                ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, labels));
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView empty = new TextView(this);
        empty.setText("No contacts with phone numbers");
        empty.setGravity(Gravity.CENTER);
        root.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        listView.setEmptyView(empty);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        if (multiple) {
            Button checkAll = new Button(this);
            checkAll.setText("Check all");
            checkAll.setOnClickListener(v -> {
                boolean check = listView.getCheckedItemCount() < contacts.size();
                for (int i = 0; i < contacts.size(); i++) {
                    listView.setItemChecked(i, check);
                }
            });
            buttons.addView(checkAll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> returnCheckedContacts());
        buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);

        setContentView(root);
    }

    /**
     * Reads the phone numbers (and the rows the description asks for) of every contact, in display
     * name order, into contacts. Returns one label per contact: the name, then its description.
     */
    private ArrayList<String> loadContacts(ContactDescription description, int descriptionType, boolean onlyWithPhone) {
        String descriptionMime = null;
        if (description == ContactDescription.ADDRESS) descriptionMime = StructuredPostal.CONTENT_ITEM_TYPE;
        else if (description == ContactDescription.EMAIL) descriptionMime = Email.CONTENT_ITEM_TYPE;
        else if (description == ContactDescription.PHONE) descriptionMime = Phone.CONTENT_ITEM_TYPE;

        Map<Long, Contact> byId = new LinkedHashMap<>();
        Map<Long, String> descriptions = new HashMap<>();
        // DATA1 holds the number, address or formatted postal address; DATA2 its type.
        String[] projection = {Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1, Data.DATA2};
        String[] mimeTypes = {Phone.CONTENT_ITEM_TYPE, descriptionMime == null ? Phone.CONTENT_ITEM_TYPE : descriptionMime};
        try (Cursor cursor = getContentResolver().query(Data.CONTENT_URI, projection,
                Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=?", mimeTypes, Data.DISPLAY_NAME + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String mime = cursor.getString(2);
                String value = cursor.getString(3);
                int type = cursor.getInt(4);
                Contact contact = byId.get(id);
                if (contact == null) {
                    contact = new Contact(cursor.getString(1));
                    byId.put(id, contact);
                }
                if (value == null) continue;
                if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                    contact.addPhone(type, value);
                }
                // A row of the asked type wins over the first row found.
                if (descriptionMime != null && descriptionMime.equals(mime) && (type == descriptionType || !descriptions.containsKey(id))) {
                    descriptions.put(id, value);
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Cannot read contacts", e);
        }

        ArrayList<String> labels = new ArrayList<>();
        for (Map.Entry<Long, Contact> entry : byId.entrySet()) {
            Contact contact = entry.getValue();
            if (onlyWithPhone && !contact.hasPhone()) continue;
            contacts.add(contact);
            String text = descriptions.get(entry.getKey());
            labels.add(text == null ? contact.getDisplayName() : contact.getDisplayName() + "\n" + text);
        }
        Log.d(TAG, "Contacts listed: " + contacts.size());
        return labels;
    }

    private void returnCheckedContacts() {
        ArrayList<Contact> result = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < contacts.size(); i++) {
            if (checked != null && checked.get(i)) {
                result.add(contacts.get(i));
            }
        }
        setResult(RESULT_OK, new Intent().putExtra(RESULT_CONTACT_DATA, result));
        finish();
    }
}
