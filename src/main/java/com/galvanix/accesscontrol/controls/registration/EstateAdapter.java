/*
 * Feeds a RecyclerView one single-line text row per string in the list, drawing each row with the
 * platform's simple_list_item_1 layout.
 */
package com.galvanix.accesscontrol.controls.registration;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Adapter for the estate list of ChooseEstateActivity: one text row per estate name.
 */
public class EstateAdapter extends RecyclerView.Adapter<EstateAdapter.ViewHolder> {
    /**
     * Every bind and count read this list directly, so a change to it shows only after the owner
     * notifies the adapter.
     */
    public ArrayList<String> mDataset;

    public EstateAdapter(ArrayList<String> dataset) {
        mDataset = dataset;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast holds because that layout's root is a TextView, and attachToRoot is false
        // because RecyclerView adds the row itself.
        TextView view = (TextView) LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.textView.setText(mDataset.get(position));
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public ViewHolder(TextView view) {
            super(view);
            textView = view;
        }
    }
}
