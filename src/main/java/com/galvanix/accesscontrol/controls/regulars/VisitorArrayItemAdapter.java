package com.galvanix.accesscontrol.controls.regulars;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of regulars; the row layout's root is a Switch showing the name and number. The search
 * filter only changes which items are shown: getItem(i) still indexes the whole list, and a shown
 * position is mapped with getItemAtPositionHandlingFilter. In delete mode the Switch marks the item for deletion;
 * otherwise it is not clickable, so a tap reaches the list's item click with the Switch as view.
 */
public class VisitorArrayItemAdapter extends ArrayAdapter<VisitorArrayItem> {
    private final int layoutResourceId;
    private final Activity context;
    private final ArrayList<VisitorArrayItem> items;
    private List<VisitorArrayItem> shownItems;
    private boolean isDeleteMode = false;

    public VisitorArrayItemAdapter(Activity context, int layoutResourceId, ArrayList<VisitorArrayItem> items) {
        super(context, layoutResourceId, items);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.items = items;
        this.shownItems = items;
    }

    public VisitorArrayItem getItemAtPositionHandlingFilter(int position) {
        return shownItems.get(position);
    }

    /**
     * Leaving delete mode drops any selection made in it.
     */
    public void refreshWithDeleteMode(boolean isDeleteMode) {
        this.isDeleteMode = isDeleteMode;
        if (!isDeleteMode) {
            for (VisitorArrayItem item : items) {
                item.isSelected = false;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Switch rowView = (Switch) convertView;
        if (rowView == null) {
            rowView = (Switch) context.getLayoutInflater().inflate(layoutResourceId, parent, false);
        }
        final VisitorArrayItem item = getItemAtPositionHandlingFilter(position);
        rowView.setText(item.VisitorName + "\n" + (item.ContactNumber != null ? item.ContactNumber : ""));

        // Every state is set on each bind because rows are recycled.
        rowView.setOnCheckedChangeListener(null);
        rowView.setChecked(isDeleteMode && item.isSelected);
        rowView.setClickable(isDeleteMode);
        if (isDeleteMode) {
            rowView.setOnCheckedChangeListener((button, isChecked) -> item.isSelected = isChecked);
        }
        return rowView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Matches the query anywhere in the name or number, ignoring case. An empty query shows all.
     */
    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String query = constraint == null ? "" : constraint.toString().trim().toLowerCase();
            List<VisitorArrayItem> matches = new ArrayList<>();
            for (VisitorArrayItem item : new ArrayList<>(items)) {
                if (query.isEmpty()
                        || (item.VisitorName != null && item.VisitorName.toLowerCase().contains(query))
                        || (item.ContactNumber != null && item.ContactNumber.toLowerCase().contains(query))) {
                    matches.add(item);
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            shownItems = (List<VisitorArrayItem>) results.values;
            notifyDataSetChanged();
        }
    };
}
