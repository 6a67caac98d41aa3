package com.galvanix.accesscontrol.controls.regulars;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.ArrayList;

/**
 * Rows of possible regulars; the row layout's root is a CheckBox that toggles the item's Selected
 * flag. The OK button given through btnOK is shown while any item of the whole list is selected.
 */
public class RegularPossibleArrayItemAdapter extends ArrayAdapter<RegularPossibleArrayItem> {
    public Button btnOK;
    private final int layoutResourceId;
    private final Activity context;
    private final ArrayList<RegularPossibleArrayItem> items;

    public RegularPossibleArrayItemAdapter(Activity context, int layoutResourceId, ArrayList<RegularPossibleArrayItem> items) {
        super(context, layoutResourceId, items);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckBox rowView = (CheckBox) convertView;
        if (rowView == null) {
            rowView = (CheckBox) context.getLayoutInflater().inflate(layoutResourceId, parent, false);
        }
        // getItem follows the search filter; the listener is cleared first so rebinding a recycled
        // row does not change the previous item.
        final RegularPossibleArrayItem item = getItem(position);
        rowView.setOnCheckedChangeListener(null);
        rowView.setText(item.VisitorName);
        rowView.setChecked(item.Selected);
        rowView.setOnCheckedChangeListener((button, isChecked) -> {
            item.Selected = isChecked;
            updateOKButton();
        });
        return rowView;
    }

    private void updateOKButton() {
        if (btnOK == null) {
            return;
        }
        boolean anySelected = false;
        for (RegularPossibleArrayItem item : items) {
            anySelected |= item.Selected;
        }
        btnOK.setVisibility(anySelected ? View.VISIBLE : View.GONE);
    }
}
