/*
 * Lists the estate names passed in the launching Intent's "LIST_OF_ESTATES" extra and returns the
 * one the user taps. A touch listener on the RecyclerView hands each event to a GestureDetector;
 * when the detector reports a single tap over a row, that row's string goes into a
 * "SELECTED_ESTATE" extra, the result is set to RESULT_OK and the activity finishes. Long presses
 * are only logged, and leaving without a tap sends back the default cancelled result.
 */
package com.galvanix.accesscontrol.controls.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.accesscontrol.AccessControlApplication;
import com.galvanix.accesscontrol.R;
import com.galvanix.openitemsdk.helpers.UIHelper;

import java.util.ArrayList;

/**
 * Activity for selecting an estate from the list passed in by registration.
 */
public class ChooseEstateActivity extends AppCompatActivity {

    /**
     * Kept so the anonymous listener classes below can use the activity as a Context.
     */
    private Activity _activity = this;
    // Tag for logging.
    private static final String TAG = "ChooseEstateActivity";
    private RecyclerView mEstateRecycler;
    private EstateAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private ArrayList<String> mEstates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.choose_estate_activity);

        // Get the app
        AccessControlApplication app = (AccessControlApplication)_activity.getApplication();

        // Get the recycler view from xml
        mEstateRecycler = findViewById(R.id.recycler_estates);

        // The RecyclerView's size does not change with its contents, which lets it skip recalculating its own size.
        mEstateRecycler.setHasFixedSize(true);

        // A LinearLayoutManager lays the estates out as a single vertical list.
        mLayoutManager = new LinearLayoutManager(_activity);
        mEstateRecycler.setLayoutManager(mLayoutManager);

        // Get the list of estates from the bundle extra of the intent
        mEstates = getIntent().getStringArrayListExtra("LIST_OF_ESTATES");

        if (mEstates == null) {
            Log.e(TAG, "No estates sent from registration.");
            // A missing extra becomes an empty list so the adapter and screen still work; nothing
            // can then be selected.
            mEstates = new ArrayList<>();
        }

        // Pass in a dataset for the adapter
        mAdapter = new EstateAdapter(mEstates);

        // Set the adapter on the recyclerview
        mEstateRecycler.setAdapter(mAdapter);

        // Register for touch events on the child items
        mEstateRecycler.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            // Decides whether the events seen in onInterceptTouchEvent add up to a single tap.
            GestureDetector mGestureDetector = new GestureDetector(_activity, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes onTouchEvent return true on the ACTION_UP that ends a
                    // tap, and that return is what triggers the selection below.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = mEstateRecycler.findChildViewUnder(e.getX(), e.getY());
                    int childPos = mEstateRecycler.getChildAdapterPosition(child);

                    if (child != null) {
                        // Long presses only log the row position and select nothing.
                        Log.d(TAG, "Long press at position: " + childPos);
                    }
                }
            });

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                int childPos = rv.getChildAdapterPosition(child);

                // The detector is fed only while the finger is over a row, and a true result here
                // means a tap has just completed.
                if (child != null && mGestureDetector.onTouchEvent(e)) {

                    // Change the color of the item when clicked
                    int action = e.getAction();
                    if (action == MotionEvent.ACTION_SCROLL) UIHelper.setDeselectedBackground(child);
                    // On the ACTION_UP that completes the tap the row gets the selected background
                    // before the activity closes.
                    if (action == MotionEvent.ACTION_UP) UIHelper.setSelectedBackground(child);

                    // Single tap has occurred
                    Log.d(TAG, "Single tap at position: " + childPos);
                    try {
                        // An invalid position makes get throw; the catch below logs it and the
                        // activity stays open.
                        String estate = mAdapter.mDataset.get(childPos);
                        Log.d(TAG, "Selected estate: " + estate);
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("SELECTED_ESTATE", estate);
                        // The chosen estate goes back to the launching activity, and finish closes
                        // this screen.
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    }catch(Exception e1){
                        Log.e(TAG, "Error opening message.", e1);
                    }
                    // Returning true intercepts the event so the row's own views do not also
                    // handle the tap.
                    return true;
                }
                // Events that are not a completed tap pass on to the rows and to scrolling.
                return false;
            }
            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only logs the screen name.
        Log.i(TAG, "Setting screen name: " + TAG);
    }
}
