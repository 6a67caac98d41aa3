package com.galvanix.accesscontrol.modules.registration.utils;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestion adapter for the estate field. Items are shown by toString and filtered by the typed
 * text anywhere in it, ignoring case; each filter result is also reported to the filter listener.
 * It works on a copy, so filtering leaves the caller's list alone.
 */
public class EstateArrayAdapter<T> extends ArrayAdapter<T> {

    public interface FilterListener<T> {
        void onFiltered(List<T> filtered);
    }

    private final List<T> allItems;
    private FilterListener<T> filterListener;

    public EstateArrayAdapter(Context context, int itemLayout, List<T> items) {
        super(context, itemLayout, new ArrayList<>(items));
        this.allItems = new ArrayList<>(items);
    }

    public void setFilterListener(FilterListener<T> filterListener) {
        this.filterListener = filterListener;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String query = constraint == null ? "" : constraint.toString().trim().toLowerCase();
            List<T> matches = new ArrayList<>();
            for (T item : allItems) {
                if (String.valueOf(item).toLowerCase().contains(query)) {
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
            List<T> matches = (List<T>) results.values;
            setNotifyOnChange(false);
            clear();
            addAll(matches);
            notifyDataSetChanged();
            if (filterListener != null) {
                filterListener.onFiltered(matches);
            }
        }
    };
}
