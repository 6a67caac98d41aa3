/*
 * Binds a list of remotes to rows that show each name and its icon, with a per-row delete button
 * shown only when showDelete is set. A delete tap is reported through the supplied
 * OnItemClickListener, which receives the tapped row view and its position.
 */
package com.galvanix.accesscontrol.controls.remote;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvanix.accesscontrol.R;

import java.util.ArrayList;

public class RemoteArrayItemAdapter extends ArrayAdapter<RemoteArrayItem> {
  private int layoutResourceId;
  private final Activity context;
  /**
   * This is the same list passed to the ArrayAdapter constructor, so changes made through the
   * adapter are what getView reads by position.
   */
  private ArrayList<RemoteArrayItem> items = null;
  private boolean showDelete;
  private AdapterView.OnItemClickListener deleteListener;

  public RemoteArrayItemAdapter(
      Activity context,
      int layoutResourceId,
      ArrayList<RemoteArrayItem> arrayList,
      boolean showDelete,
      AdapterView.OnItemClickListener deleteListener) {
    super(context, layoutResourceId, arrayList);
    this.layoutResourceId = layoutResourceId;
    this.context = context;
    this.items = arrayList;
    this.showDelete = showDelete;
    this.deleteListener = deleteListener;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {

    View rowView = convertView;

    // A recycled convertView is reused as is, and a new row is inflated only when none is given.
    if (rowView == null) {
      LayoutInflater inflater = context.getLayoutInflater();
      rowView = inflater.inflate(layoutResourceId, parent, false);
    }

    RemoteArrayItem item = this.items.get(position);
    TextView textView = rowView.findViewById(R.id.text);
    textView.setText(item.Name);
    ImageView imageView = rowView.findViewById(R.id.icon);
    imageView.setImageResource(RemoteArrayItem.getIcon(item.Icon));

    TextView deleteButton = rowView.findViewById(R.id.button_delete);
    if (showDelete) {
      // The click listener is set again on every bind, so a recycled row reports its current
      // position rather than the one it was first built for.
      final View clickedRowView = rowView;
      rowView.findViewById(R.id.button_delete).setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (deleteListener == null) {
                return;
              }
              // The listener gets a null AdapterView and an id of 0, so it can rely only on the
              // view and the position.
              deleteListener.onItemClick(null, clickedRowView, position, 0);
            }
          });
      deleteButton.setVisibility(View.VISIBLE);
    } else {
      deleteButton.setVisibility(View.GONE);
    }


    return rowView;
  }
}
