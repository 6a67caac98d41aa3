/*
 * Shows three actions in a list: scan a licence barcode, type a registration number, or take a
 * photo. A tap on a row is matched by its label text and branches to a dialog, to the PDF417
 * scanner activity, or to PhotoHelper's camera capture. Results come back through
 * onActivityResult. A barcode is forwarded with its text and raw bytes to ScanResultActivity, the
 * same activity a typed registration number goes to. A photo is compressed and Base64-encoded. The
 * wakeLock field links startScanner, which acquires it, to onActivityResult, which releases it.
 * onStart separately requests a location and stores it on the application.
 */
package com.galvanix.accesscontrol.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.microblink.activity.Pdf417ScanActivity;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.RecognitionResults;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417RecognizerSettings;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417ScanResult;
import com.microblink.recognizers.settings.RecognitionSettings;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.galvanix.accesscontrol.AccessControlApplication;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.controls.SwipeRefreshLayout;
import com.galvanix.openitemsdk.helpers.PhotoHelper;
import com.galvanix.openitemsdk.helpers.location.LocationResult;
import com.galvanix.openitemsdk.scan.ScanAdapter;
import com.galvanix.openitemsdk.scan.ScanResultActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ScanFragment extends Fragment {

    //Request code for the PDF417 scanner.
    public static final int REQUEST_CODE_SCAN_VEHICLE = 9001;

    private View _view;
    private static final String TAG = "Scan";

    /**
     * Created and acquired in startScanner. It is released at the start of onActivityResult for
     * any request code, or by its ten-minute timeout.
     */
    PowerManager.WakeLock wakeLock;

    private RecyclerView mScannerRecycler;
    private ScanAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Row labels taken from string resources. Taps are dispatched by comparing the tapped label
     * with these same resources, so the list order only affects what is shown.
     */
    private ArrayList<String> mScanners;

    public SwipeRefreshLayout swipeContainer;
    private ProgressBar loading;

    FragmentActivity _activity;
    /**
     * Kept as a field because the image Uri it records in takePhoto is read back in
     * onActivityResult for request code 6442.
     */
    private PhotoHelper photoHelper;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // With no container, the Fragment default view is used and the custom layout is not
        // inflated.
        if(container == null) {
            _view = super.onCreateView(inflater, container, savedInstanceState);
        } else {
            //Inflate custom layout.
            _view = inflater.inflate(R.layout.scan, container, false);
        }

        _activity = getActivity();
        photoHelper = new PhotoHelper(_activity,this);

        try{
            //Keep screen on this fragment.
            _view.setKeepScreenOn(true);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        AccessControlApplication application = (AccessControlApplication)_activity.getApplication();
        // The LocationManager lives in the AppData singleton and is set only the first time, so
        // later views reuse the same instance.
        if(AppData.getInstance().getLocationManager()==null){
            AppData.getInstance().setLocationManager((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE));
        }

        loading = _view.findViewById(R.id.progress_loading);

        //Initialize scan list recycler view.
        mScannerRecycler = _view.findViewById(R.id.recycler);
        mScannerRecycler.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(_activity);
        mScannerRecycler.setLayoutManager(mLayoutManager);

        //Initialize swipe containers.
        swipeContainer = _view.findViewById(R.id.swipe_refresh_container);

        // Configure the refreshing colors
        swipeContainer.setColorSchemeColors(getResources().getColor(R.color.white),
                getResources().getColor(R.color.lightblue),
                getResources().getColor(R.color.white),
                getResources().getColor(R.color.lightblue));

        // The list is static, so a pull-to-refresh just clears the indicator at once.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //Nothing to refresh; just stop the indicator.
                swipeContainer.setRefreshing(false);
            }
        });
        // Enable swipe refresh only when the recyclerview is scrolled to the top.
        mScannerRecycler.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // will be true if the list can be scrolled from it's current position (negative for up)
                swipeContainer.setEnabled(!recyclerView.canScrollVertically(-1));
            }
        });

        mScanners = new ArrayList<>();
        mScanners.add(getString(R.string.scan_vehicle_drivers_license));
        mScanners.add(getString(R.string.enter_vehicle_registration));
        mScanners.add(getString(R.string.take_photo));

        mAdapter = new ScanAdapter(mScanners);
        mScannerRecycler.setAdapter(mAdapter);

        mScannerRecycler.addOnItemTouchListener(new RecyclerView.OnItemTouchListener()
        {
            // onSingleTapUp returns true, so mGestureDetector.onTouchEvent reports true on the up
            // event of a tap and the intercept below fires once per tap. A long press only logs.
            GestureDetector mGestureDetector = new GestureDetector(_activity, new GestureDetector.SimpleOnGestureListener(){

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {

                    View child = mScannerRecycler.findChildViewUnder(e.getX(), e.getY());
                    int position = mScannerRecycler.getChildAdapterPosition(child);

                    if (child != null) {
                        Crashlytics.log(Log.DEBUG, TAG, "Long press at position: " + position);
                    }
                }
            });
            @Override
            public boolean onInterceptTouchEvent(final RecyclerView rV, final MotionEvent e) {

                View childView = rV.findChildViewUnder(e.getX(), e.getY());
                int position = rV.getChildAdapterPosition(childView);

                // Returning true intercepts the gesture so the row view never gets it. Returning
                // false for every other event lets scrolling pass through untouched.
                if (childView != null && mGestureDetector.onTouchEvent(e)) {
                    Crashlytics.log(Log.DEBUG, TAG, "Single tap at position: " + position);


                    try {
                        // The label is looked up in the adapter's list at the tapped adapter
                        // position, then compared case-insensitively against each resource string.
                        final String scanner = mAdapter.scanners.get(position);
                        Crashlytics.log(Log.DEBUG, TAG, "Opening scanner: " + scanner);
                        if(scanner.equalsIgnoreCase(getString(R.string.enter_vehicle_registration))) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                            builder.setTitle(getString(R.string.enter_vehicel_registration));

                            // Set up the input
                            final EditText input = new EditText(_activity);
                            // Plain text input
                            input.setInputType(InputType.TYPE_CLASS_TEXT);
                            builder.setView(input);

                            // Set up the buttons
                            builder.setPositiveButton(getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String regNo = input.getText().toString();
                                    // An empty entry is ignored. The dialog still closes, because
                                    // AlertDialog buttons dismiss it by default.
                                    if(!regNo.isEmpty()){
                                        // A typed registration uses an empty barcode string and
                                        // null raw bytes, the reverse of the barcode path.
                                        startScanResultActivity(regNo,"",null);
                                    }
                                }
                            });
                            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                           builder.show();
                        } else if(scanner.equalsIgnoreCase(getString(R.string.scan_vehicle_drivers_license))) {
                            startScanner();
                        } else if(scanner.equalsIgnoreCase(getString(R.string.take_photo))) {
                            // The name is a timestamp down to the second plus ".jpg", in the shape
                            // yyyyMMdd_HH_mm_ss.jpg.
                            String fileName = new SimpleDateFormat("yyyyMMdd_HH_mm_ss").format(new Date()) + ".jpg";
                            // 6442 is the request code that onActivityResult checks to recognise
                            // the photo result.
                            photoHelper.takePhoto(fileName, 6442);
                        }

                    } catch (Exception e1) {
                        // A failure while opening an action is only logged. The tap is still
                        // consumed by the return below.
                        Log.e(TAG, "Error opening scanner.", e1);
                    }

                    return true;
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rV, MotionEvent e) {}

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                //no-op
            }

        });

        return _view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Crashlytics.log(Log.INFO, TAG, "Setting screen name: " + ScanFragment.class.getSimpleName());
        // Records the current tab as a crash-report key each time the fragment resumes.
        Crashlytics.setString("CurrentSelectedTab", ScanFragment.class.getSimpleName());
    }

    @Override
    public void onStart()
    {
        super.onStart();

        //Request the current location.
        new LocationResult().getLocation(new LocationResult.LocationResultDelegate(){
            @Override
            public void gotLocation (Location location){
                //Got the location!
                AccessControlApplication.setLocation(location);

                Crashlytics.log(Log.DEBUG, TAG, "Received location update > lat: " + location.getLatitude() + " lon:" + location.getLongitude() + " accuracy: " + location.getAccuracy());

            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // The lock is released before the request code is checked, so any returning activity
            // ends the dim-screen hold.
            if (wakeLock != null) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        } catch (Exception e){
            Log.e(TAG, "Error releasing Wakelock", e);
        }

        // Only a successful scan with an Intent is handled. Cancelling the scanner skips this
        // block.
        if (requestCode == REQUEST_CODE_SCAN_VEHICLE && resultCode == Activity.RESULT_OK && data != null) {
            Bundle extras = data.getExtras();

            RecognitionResults results = data.getParcelableExtra("EXTRAS_RECOGNITION_RESULTS");

            // Each Pdf417ScanResult in the list starts its own result activity. Results of other
            // types are skipped.
            for(BaseRecognitionResult result : results.getRecognitionResults()) {
                if (result instanceof Pdf417ScanResult) {
                    Pdf417ScanResult pdf417ScanResult = (Pdf417ScanResult) result;
                    String stringData = pdf417ScanResult.getStringData();
                    boolean uncertainData = pdf417ScanResult.isUncertain();

                    // The raw bytes travel alongside the decoded string, so ScanResultActivity
                    // gets both forms of the code.
                    byte[] rawData = pdf417ScanResult.getRawData().getAllData();

                    Crashlytics.log(Log.DEBUG, TAG, "Vehicle Scan results: " + stringData.length() + " characters");

                    startScanResultActivity("",stringData,rawData);
                }
            }
        }

        // data is not checked here because the image location comes from photoHelper, not from the
        // returned Intent.
        if (requestCode == 6442 && resultCode == Activity.RESULT_OK) {
            Uri uri = photoHelper.getImageUri();
            // Notify apps of new URI for the image
            this._activity.getContentResolver().notifyChange(uri, null);
            Crashlytics.log(Log.DEBUG, TAG, "Got photo: " + uri.getPath());

            // Compression runs through a callback. Everything below happens when the helper calls
            // onCompressed with the new Uri and File.
            photoHelper.compressImageFromFile(uri, 250, 250, 80, new PhotoHelper.CompressImageListener() {
                @Override
                public void onCompressed(Uri compressedImageUri, File file) throws Exception {

                    // Notify apps of new URI for the compressed image
                    AccessControlApplication.getAppContext().getContentResolver().notifyChange(compressedImageUri, null);

                    byte[] bytes = PhotoHelper.readFileToBytes(file);

                    // Base64.DEFAULT wraps the output with line breaks every 76 characters.
                    String fileBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);

                    // The file has already been read into memory by this point, so the task
                    // started here runs after the bytes are taken.
                    new OpenItemSDK.DeleteFilesTask().execute("photos");

                    Crashlytics.log(Log.DEBUG, TAG, "Encoded image: " + fileBase64);
                }
            });
        }
    }

    /**
     * Set up the PDF417 recognizer's settings and create a settings array containing it.
     * @return settings array with the PDF417 recognizer settings
     */
    private RecognizerSettings[] setupSettingsArray() {
        // Inverse scanning is off. Uncertain scanning is on, so partly read codes can still be
        // returned, each with its isUncertain() flag set.
        Pdf417RecognizerSettings pdf417RecognizerSettings = new Pdf417RecognizerSettings();

        pdf417RecognizerSettings.setInverseScanning(false);
        pdf417RecognizerSettings.setUncertainScanning(true);

        // accept codes without a quiet zone
        pdf417RecognizerSettings.setNullQuietZoneAllowed(true);


        return new RecognizerSettings[] { pdf417RecognizerSettings };
    }

    /**
     * Both callers fill in exactly one source: either regNo, or barcode together with its raw
     * bytes. The other extras stay empty or null.
     */
    private void startScanResultActivity(String regNo, String barcode, byte[] barcodeRaw) {
        Intent intent = new Intent(_activity, ScanResultActivity.class);

        intent.putExtra("SCAN_RESULT_EXTRA_REGNO", regNo);
        intent.putExtra("SCAN_RESULT_EXTRA_BARCODE", barcode);
        intent.putExtra("SCAN_RESULT_EXTRA_BARCODE_RAW", barcodeRaw);

        startActivityForResult(intent, 803);
    }

    private void startScanner() {

        // The scanner needs the licence key from AppData in its extras before it will run.
        Intent intent = new Intent(_activity, Pdf417ScanActivity.class);

        // set license key
        intent.putExtra("EXTRAS_LICENSE_KEY",  AppData.getInstance().getPDF417APIKey());

        // The recognizer array from setupSettingsArray is wrapped in RecognitionSettings so it can
        // travel as an Intent extra.
        RecognitionSettings settings = new RecognitionSettings();
        settings.setRecognizerSettingsArray(setupSettingsArray());
        intent.putExtra("EXTRAS_RECOGNITION_SETTINGS", settings);

        //don't show a dialog after scanning
        intent.putExtra("EXTRAS_SHOW_DIALOG_AFTER_SCAN", false);

        // Obtain the WakeLock service from the system
        PowerManager pm = (PowerManager) _activity.getSystemService(Context.POWER_SERVICE);

        // Create wakeLock

        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "scanner");

        // Held until onActivityResult releases it, or at most ten minutes if no result comes back.
        wakeLock.acquire(10 * 60 * 1000L);

        // The request code sent here is REQUEST_CODE_SCAN_VEHICLE, which onActivityResult checks
        // before reading recognition results.
        startActivityForResult(intent, REQUEST_CODE_SCAN_VEHICLE);
    }
}
