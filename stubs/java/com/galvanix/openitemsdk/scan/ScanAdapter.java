// Stand-in for the maker's SDK (not served): ScanAdapter, written from the app's calls.
package com.galvanix.openitemsdk.scan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/** One text row per scanner entry. */
public class ScanAdapter extends RecyclerView.Adapter<ScanAdapter.ViewHolder> {

    public ArrayList<String> scanners;

    public ScanAdapter(ArrayList<String> scanners) {
        this.scanners = scanners;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.text.setText(scanners.get(position));
    }

    @Override
    public int getItemCount() {
        return scanners.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(android.R.id.text1);
        }
    }
}
