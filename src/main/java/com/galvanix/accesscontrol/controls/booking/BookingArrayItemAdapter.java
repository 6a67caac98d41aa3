/*
 * Renders each booking as a list row showing visitor name, time, phone number and a PIN badge.
 * getView recycles the passed-in row when there is one and fills its labels from the item at that
 * position. It colours the PIN badge green for Redeemed, Approved or Exited bookings and light
 * blue for every other status.
 */
package com.galvanix.accesscontrol.controls.booking;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.openitemsdk.helpers.DateHelper;

import java.util.ArrayList;

public class BookingArrayItemAdapter extends ArrayAdapter<BookingArrayItem> {
    int layoutResourceId;
    private final Activity context;
    /**
     * This is the same list handed to the superclass, and rows read from it directly by position.
     */
    private ArrayList<BookingArrayItem> items = null;

    public BookingArrayItemAdapter(Activity context, int layoutResourceId, ArrayList<BookingArrayItem> items ) {
        super(context, layoutResourceId, items);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        // A recycled row is reused as is. Only a null view is inflated, with attachToRoot false so
        // that the list attaches it.
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(layoutResourceId, parent, false);
        }
        TextView lblBookingsVisitorName = rowView.findViewById(R.id.lblBookingsVisitorName);
        lblBookingsVisitorName.setText(items.get(position).VisitorName);

        TextView lblBookingsTimeIcon = rowView.findViewById(R.id.lblBookingsTimeIcon);
        // The icon labels take their typeface from AppData's getFontAwesome.
        lblBookingsTimeIcon.setTypeface(AppData.getInstance().getFontAwesome());
        TextView lblBookingsTime = rowView.findViewById(R.id.lblBookingsTime);
        lblBookingsTime.setText(DateHelper.getTimeOnlyFormatter().format(items.get(position).BookingDateTime));

        TextView lblBookingsPhoneNumberIcon = rowView.findViewById(R.id.lblBookingsPhoneNumberIcon);
        lblBookingsPhoneNumberIcon.setTypeface(AppData.getInstance().getFontAwesome());
        TextView lblBookingsPhoneNumber = rowView.findViewById(R.id.lblBookingsPhoneNumber);
        lblBookingsPhoneNumber.setText(items.get(position).VisitorPhoneNumber);

        TextView lblBookingsBookingPin = rowView.findViewById(R.id.lblBookingsBookingPin);
        lblBookingsBookingPin.setText(items.get(position).BookingPin);
        lblBookingsBookingPin.setBackgroundResource(R.drawable.rounded_corners);
        // mutate gives this view its own copy of the drawable, so setColor does not change other
        // views that share it. The cast requires rounded_corners to load as a GradientDrawable.
        GradientDrawable gradientDrawable = (GradientDrawable)lblBookingsBookingPin.getBackground().mutate();
        // Both branches set a colour, so a recycled row never keeps the previous item's badge
        // colour. The match ignores case, so "approved" is green, and a null StatusCode matches
        // none and gets light blue.
        if (("Redeemed".equalsIgnoreCase(items.get(position).StatusCode) ||
                "Approved".equalsIgnoreCase(items.get(position).StatusCode) ||
                "Exited".equalsIgnoreCase(items.get(position).StatusCode))) {
            gradientDrawable.setColor(Color.argb(255,70,135,70));
        }else{
            gradientDrawable.setColor(context.getResources().getColor(R.color.lightblue));
        }
        return rowView;
    }
}
