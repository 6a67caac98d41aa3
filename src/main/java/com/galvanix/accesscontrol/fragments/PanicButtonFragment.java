/*
 * Runs a panic screen in which pressing, or holding, the panic, medical or roadside button sends
 * the last known location to the server as a new case, then phones the matching number and starts
 * an audio recording through a bound RecordingService. The recording view shows a running timer;
 * stopping it copies the audio file, offers it for sharing and uploads pending files. A map and a
 * LocationResult both feed location fixes into lastLocation and the accuracy label. A paywall can
 * block the panic and medical buttons until the feature is requested and MainActivity reports back
 * through refreshFeatures. Fields such as roadsidePanic, panicPhoneNumber, serviceCallError and
 * recordingID carry state from a button press to the HTTP callback and then to the service
 * connection, so they must be set in that order.
 */
package com.galvanix.accesscontrol.fragments;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.galvanix.accesscontrol.AccessControlApplication;
import com.galvanix.accesscontrol.MainActivity;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.helpers.CallHelper;
import com.galvanix.openitemsdk.helpers.CopyFileTask;
import com.galvanix.openitemsdk.helpers.DialogHelper;
import com.galvanix.openitemsdk.helpers.ExceptionHelper;
import com.galvanix.openitemsdk.helpers.Logger;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;
import com.galvanix.openitemsdk.helpers.http.HttpResponseResult;
import com.galvanix.openitemsdk.helpers.location.LocationResult;
import com.galvanix.openitemsdk.ivr.RecordingService;

import java.io.File;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

/**
 * Implements three callback roles, so the map, MainActivity's feature-status check and
 * LocationResult all call back into this same instance.
 */
public class PanicButtonFragment extends Fragment implements OnMapReadyCallback, MainActivity.FeatureStatusCallback, LocationResult.LocationResultDelegate {

    public ImageButton btnPanicButtonPanic;
    public ImageButton btnPanicButtonMedical;
    public ImageButton btnPanicButtonRoadside;
    private static final String TAG = "PanicButtonFragment";
    /**
     * Static, so it is shared by every instance of this fragment; onStart sets it and onStop
     * clears it, and gotLocation drops fixes while it is false.
     */
    static boolean active = false;
    private ProgressDialog dialog;
    private ProgressDialog progressDialog;
    private RelativeLayout relPayWall;
    private RelativeLayout relRecordingContainer;
    private TextView tvAccuracy;
    private TextView tvPayWall;
    private TextView tvPayWallBuy;
    private TextView tvRecordingTimer;
    private TextView tvStop;
    private TextView tvPanicButtonTitle;
    private TextView tvPanicButtonHold;
    /**
     * Written by displayPayWallIfNecessary and read in onMapReady, so a map that arrives after the
     * paywall decision still gets its gestures set to match.
     */
    private boolean isPayWallEnabled;

    /**
     * Root view, used for every findViewById here and as the anchor for the Snackbars.
     */
    private View _view;
    /**
     * Last fix accepted by gotLocation; panicButtonClicked swaps a null for a 0,0 location so a
     * panic can still be sent without a fix.
     */
    private Location lastLocation;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    /**
     * Set in sendPanic before the request goes out and read by startPanicCall inside the response
     * callback.
     */
    private String panicPhoneNumber;
    private CountDownTimer countDownTimer;
    /**
     * Milliseconds between ACTION_DOWN and sending the panic. With the default of 1 the send fires
     * almost at once; the long-press setting raises it to 3000, so lifting the finger earlier
     * cancels it.
     */
    private int touchDelay = 1;
    /**
     * Together with isMedicalLongPress, records which button posted the pending send: the runnable
     * picks panic if this is true, otherwise medical if that is true, otherwise roadside.
     */
    private boolean isPanicLongPress = true;
    private boolean isMedicalLongPress = false;
    /**
     * Set when the panic request fails so that startPanicCall still dials even for a roadside
     * panic; startPanicCall clears it again.
     */
    private boolean serviceCallError = false;
    /**
     * Set only by getPanicNumberForButtonPressed; when true, a successful request neither dials
     * nor records.
     */
    private boolean roadsidePanic = false;



    // Recording service stuff
    private boolean mBound = false;
    private RecordingService mService;
    /**
     * Filled from the panic response before startRecordingService runs, so the connection callback
     * can use it as the recording name.
     */
    private String recordingID = "";
    /**
     * Binding is only requested from startRecordingService, and connecting starts recording
     * straight away rather than waiting for a separate call.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // We've bound to RecordingService, cast the IBinder and get the RecordingService instance
            Log.d(TAG, "Service connected: " + name);
            RecordingService.RecordingBinder binder = (RecordingService.RecordingBinder) service;
            mService = binder.getService();
            mBound = true;
            // With no server id, the name falls back to a prefix plus a 14-digit yyyyMMddHHmmss
            // timestamp of the moment the service connected.
            String recordingName = recordingID;
            if (recordingName.isEmpty()) {
                recordingName = "androidpanictest_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            }
            // Recording starts before the UI switches, so the timer's first tick already has a
            // running recording to read.
            mService.startRecording(recordingName);
            showRecordingUI();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Service disconnected: " + name);
            // Restores the buttons and kicks off an upload of pending files; the "n/a" argument is
            // passed through as it stands.
            mBound = false;
            hideRecordingUI();
            OpenItemSDK.UploadFilesTask uploadFilesTask = new OpenItemSDK.UploadFilesTask();
            uploadFilesTask.execute("n/a");
        }
    };

    /**
     * Created without an explicit Looper, so it posts to the looper of the thread that constructs
     * this fragment.
     */
    Handler recordingHandler = new Handler();
    Runnable recordingRunnable = new Runnable() {
        @Override
        public void run() {
            // Treats the duration as seconds: a value of 125 gives 2 minutes and 5 seconds, shown
            // as "02:05".
            long remainingTime = mService.getRecordingDuration();
            long minutes = remainingTime / 60;
            long seconds = remainingTime % 60;
            tvRecordingTimer.setText(String.format("%02d:%02d", minutes, seconds));
            // Reposts itself every second only while the recording container is visible, so
            // hideRecordingUI ends the loop after at most one more tick.
            if(relRecordingContainer.getVisibility() == View.VISIBLE) {
                recordingHandler.postDelayed(this, 1000);
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With no container, the base implementation supplies the view; if that is null, the
        // method returns null before any lookup below can fail.
        if(container == null) {
            _view = super.onCreateView(inflater, container, savedInstanceState);
        } else {
            _view = inflater.inflate(R.layout.panic_button, container, false);
        }
        AccessControlApplication app = (AccessControlApplication) getActivity().getApplication();

        if (_view == null)
            return null;
        tvPanicButtonTitle = _view.findViewById(R.id.lblPanicButtonPanic);
        tvPanicButtonHold = _view.findViewById(R.id.tvPanicButtonHold);
        btnPanicButtonPanic = _view.findViewById(R.id.btnPanicButtonPanic);
        final Handler handler = new Handler();
        // Shared by all three buttons and posted on touch-down; the press flags set by the touch
        // listeners decide which button it reports.
        final Runnable sendPanicRunnable = new Runnable() {
            public void run() {
                Logger.d(TAG, "in long click");
                tvPanicButtonHold.setVisibility(View.GONE);
                if (isPanicLongPress)
                    panicButtonClicked(btnPanicButtonPanic);
                else if (isMedicalLongPress)
                    panicButtonClicked(btnPanicButtonMedical);
                else
                    panicButtonClicked(btnPanicButtonRoadside);
            }
        };
        // Long-press mode needs a 3-second hold and keeps the hold hint on screen from the start.
        if (AppData.getInstance().getMobileAppSOSLongPress()) {
            touchDelay = 3000;
            tvPanicButtonHold.setVisibility(View.VISIBLE);
            tvPanicButtonHold.setText(getString(R.string.press_hold_send_panic));
        }
        // Returning true consumes every event, so DOWN and UP are the only triggers. DOWN
        // schedules the send and starts the countdown text; UP cancels both. With the 1 ms default
        // delay, the send has usually run before UP arrives.
        btnPanicButtonPanic.setOnTouchListener((view, motionEvent) -> {
            isPanicLongPress = true;
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                handler.postDelayed(sendPanicRunnable, touchDelay);
                if (AppData.getInstance().getMobileAppSOSLongPress())
                    tvPanicButtonHold.setVisibility(View.VISIBLE);
                setTimer();
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (countDownTimer != null)
                    countDownTimer.cancel();
                handler.removeCallbacks(sendPanicRunnable);
                if (AppData.getInstance().getMobileAppSOSLongPress()) {
                    tvPanicButtonHold.setText(getString(R.string.press_hold_send_panic));
                    tvPanicButtonHold.setVisibility(View.VISIBLE);
                } else
                    tvPanicButtonHold.setVisibility(View.GONE);
            }
            return true;
        });

        btnPanicButtonMedical = _view.findViewById(R.id.btnPanicButtonMedical);
        // Same press-and-hold handling as the panic button, but it marks medical as the pending
        // button and sets the flags only on ACTION_DOWN.
        btnPanicButtonMedical.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                isPanicLongPress = false;
                isMedicalLongPress = true;
                handler.postDelayed(sendPanicRunnable, touchDelay);
                if(AppData.getInstance().getMobileAppSOSLongPress())
                    tvPanicButtonHold.setVisibility(View.VISIBLE);
                setTimer();
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (countDownTimer != null)
                    countDownTimer.cancel();
                handler.removeCallbacks(sendPanicRunnable);
                if (AppData.getInstance().getMobileAppSOSLongPress()) {
                    tvPanicButtonHold.setText(getString(R.string.press_hold_send_panic));
                    tvPanicButtonHold.setVisibility(View.VISIBLE);
                }
                else
                    tvPanicButtonHold.setVisibility(View.GONE);
            }
            return true;
        });

        btnPanicButtonRoadside = _view.findViewById(R.id.btnPanicButtonRoadside);
        // Clears both flags on DOWN, which makes the shared runnable fall through to the roadside
        // button.
        btnPanicButtonRoadside.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                isPanicLongPress = false;
                isMedicalLongPress = false;
                handler.postDelayed(sendPanicRunnable, touchDelay);
                if (AppData.getInstance().getMobileAppSOSLongPress())
                    tvPanicButtonHold.setVisibility(View.VISIBLE);
                setTimer();

            }
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (countDownTimer != null)
                    countDownTimer.cancel();
                handler.removeCallbacks(sendPanicRunnable);
                if (AppData.getInstance().getMobileAppSOSLongPress()) {
                    tvPanicButtonHold.setText(getString(R.string.press_hold_send_panic));
                    tvPanicButtonHold.setVisibility(View.VISIBLE);
                }
                else
                    tvPanicButtonHold.setVisibility(View.GONE);
            }
            return true;
        });

        // With no roadside number configured, the roadside row is hidden and the remaining two
        // buttons are enlarged to fill the space.
        if(StringHelper.isNullOrEmpty(getRoadsideNumber())){
            resizeAndRemoveRoadsideButton();
        }

        tvStop = _view.findViewById(R.id.tv_recording_stop);
        tvRecordingTimer = _view.findViewById(R.id.tv_recording_timer);
        relRecordingContainer = _view.findViewById(R.id.rel_recording_container);
        // Stopping goes through stopRecordingService, which shares and uploads the file before
        // unbinding.
        tvStop.setOnClickListener((view) -> stopRecordingService());

        // Initialise the accuracy label.
        tvAccuracy = _view.findViewById(R.id.tv_accuracy);
        tvAccuracy.setOnClickListener(view -> {

        });

        // Stores the system LocationManager in the shared AppData only once, when none has been
        // set yet.
        if (AppData.getInstance().getLocationManager() == null) {
            AppData.getInstance().setLocationManager((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE));
        }

        // A Maps initialisation failure is only logged; the map fragment is still added below.
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            Logger.e(TAG, "Failed to initialise Google Maps.", e, true);
        }
        // The map is hosted as a child fragment; getMapAsync later calls onMapReady on this
        // fragment once the map is usable.
        mapFragment = SupportMapFragment.newInstance();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.frame_map_container, mapFragment);
        fragmentTransaction.commit();

        mapFragment.getMapAsync(this);

        // Starts with the buttons visible and the recording panel hidden until a recording begins.
        hideRecordingUI();

        relPayWall = _view.findViewById(R.id.rel_paywall_panic);
        tvPayWall = _view.findViewById(R.id.tv_paywall_panic);
        tvPayWallBuy = _view.findViewById(R.id.tv_paywall_buy);
        // Asks for confirmation first; only the positive button calls requestAdvancedFeatureSOS.
        tvPayWallBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.d(TAG, "Paywall > Enable Panic clicked.");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.enable_panic));
                builder.setMessage(getString(R.string.confirm_enable_panic));
                builder.setPositiveButton(getString(R.string.confirm),  (dialog, which) -> requestAdvancedFeatureSOS(getActivity()));
                builder.setNegativeButton(getString(R.string.cancel),  (dialog, which) -> {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        // Do nothing.
                    }
                });
                builder.show();
            }
        });

        return _view;
    }

    /**
     * Hides the roadside row if the layout has one, switches the medical button to its large image
     * and refits the panic button and the medical row to their contents.
     */
    private void resizeAndRemoveRoadsideButton(){
        LinearLayout llRoadsideAssist = _view.findViewById(R.id.llRoadsideAssist);
        if (llRoadsideAssist != null) {
            llRoadsideAssist.setVisibility(View.GONE);
        }
        btnPanicButtonMedical.setImageResource(R.drawable.button_medical_large);
        btnPanicButtonMedical.setAdjustViewBounds(true);
        btnPanicButtonMedical.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ViewGroup.LayoutParams params = btnPanicButtonPanic.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        btnPanicButtonPanic.setLayoutParams(params);
        LinearLayout llMedicalPanic = _view.findViewById(R.id.llMedicalPanic);
        LinearLayout.LayoutParams llParams =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts dp to pixels for the current screen: at a density of 2.0, 5 dp gives a 10 px
        // margin and 16 dp gives a 32 px bottom padding.
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP , 5, getResources().getDisplayMetrics());
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP , 16, getResources().getDisplayMetrics());
        llParams.setMargins(margin, margin, margin, margin);
        llMedicalPanic.setLayoutParams(llParams);
        llMedicalPanic.setPadding(0, 0, 0, padding);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Scans the running services and matches by fully qualified class name, so any running
     * instance of that class counts.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The buttons become INVISIBLE rather than GONE, so the layout keeps its size; the first timer
     * update comes one second later.
     */
    public void showRecordingUI() {
        btnPanicButtonPanic.setVisibility(View.INVISIBLE);
        btnPanicButtonMedical.setVisibility(View.INVISIBLE);
        btnPanicButtonRoadside.setVisibility(View.INVISIBLE);
        relRecordingContainer.setVisibility(View.VISIBLE);
        recordingHandler.postDelayed(recordingRunnable, 1000);
    }

    public void hideRecordingUI() {
        btnPanicButtonPanic.setVisibility(View.VISIBLE);
        btnPanicButtonMedical.setVisibility(View.VISIBLE);
        btnPanicButtonRoadside.setVisibility(View.VISIBLE);
        relRecordingContainer.setVisibility(View.INVISIBLE);
    }

    // Recording service start and stop methods
    public void startRecordingService() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Snackbar.make(_view, getString(R.string.cannot_record_panic_without_permission), Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.ok_string), (view -> {
                        requestPermissions( new String[]{Manifest.permission.RECORD_AUDIO}, 173);
                    })).show();
            return;
        }

        Intent intent = new Intent(getActivity(), RecordingService.class);

        // Binding is skipped while the service is already running. BIND_AUTO_CREATE creates the
        // service if needed, and recording then starts in onServiceConnected.
        if(!isMyServiceRunning(RecordingService.class)) {
            getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Stops recording first so the file is complete before it is copied. The copy runs in a task
     * whose callback shares the first copied file and then uploads pending files. After that the
     * service is stopped and unbound and the buttons come back.
     */
    public void stopRecordingService() {
        if (mBound && mService != null) {
            mService.stopRecording();
            try {
                // The copy destination is built from the client name; for a client named Demo it
                // is "/Demo/sharing".
                String emailDir = "/" + AppData.getInstance().getClientName() + "/sharing";
                new CopyFileTask(mService.audiofile, destinations -> {
                    if (destinations.length > 0) {
                        String audioFileToShare = destinations[0].getPath();
                        Logger.d(TAG, "Path to recording: " + audioFileToShare);
                        File file = new File(audioFileToShare);
                        // The file is exposed through a content URI with the authority package
                        // name plus ".fileprovider", so the receiving app reads it through that
                        // URI rather than through a file path.
                        Uri contentUri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".fileprovider", file);
                        Logger.d(TAG, "Content uri for recording: " + contentUri);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                        intent.setType("audio/AMR");
                        startActivity(Intent.createChooser(intent, getString(R.string.share_recording)));

                        OpenItemSDK.UploadFilesTask uploadFilesTask = new OpenItemSDK.UploadFilesTask();
                        uploadFilesTask.execute("n/a");
                    }
                }).execute(emailDir);
            } catch (Exception ex) {
                Logger.e(TAG, "Could not copy audio file for sharing", ex, true);
            }

            Intent intent = new Intent(getActivity(), RecordingService.class);
            getActivity().stopService(intent);
            getActivity().unbindService(mConnection);

            mBound = false;
            hideRecordingUI();
        } else {
            Logger.d(TAG, "stopRecordingService: service not available or not bound.");
        }
    }
    // End recording service methods

    private boolean isRoadsideAvailable(){
        return !StringHelper.isNullOrEmpty(AppData.getInstance().getMobileAppSOSRoadsideNumber());
    }

    /**
     * Prompts for missing permissions, applies the paywall, then registers as the feature-status
     * callback before asking MainActivity to check, so the answer arrives in refreshFeatures.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.i(TAG, "Setting screen name: " + TAG);
        Crashlytics.setString("CurrentSelectedTab", TAG);

        try {
            checkPanicPermissionsGranted();
        } catch (Exception ex) {
            Logger.e(TAG, "Mapview onResume exception.", ex, true);
        }
        displayPayWallIfNecessary();

        try {
            if (getActivity() != null)
                ((MainActivity)getActivity()).setFeatureStatusCallback(this);
            if (getActivity() != null)
                ((MainActivity)getActivity()).checkSupervisorAndFeatureStatus();
        } catch (Exception ex) {
            Logger.e(TAG, "Failed to check feature status.", ex, true);
        }
        updatePanicButtonTitle();
    }

    /**
     * Location updates start only when fine location is already granted; otherwise they start
     * after a grant in onRequestPermissionsResult.
     */
    @Override
    public void onStart() {
        active = true;
        super.onStart();
        try {
            if (isLocationPermissionGranted()) {
                startLocationService();
            }
        } catch (Exception ex) {
            Logger.e(TAG, "onStart", ex, true);
        }
    }

    /**
     * Unregisters from MainActivity so feature-status results no longer reach this fragment once
     * it is stopped.
     */
    @Override
    public void onStop() {
        active = false;
        if (getActivity() != null)
            ((MainActivity)getActivity()).setFeatureStatusCallback(null);

        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Unbinds if still bound and removes any pending timer tick, so the runnable does not run
     * after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBound) {
            Logger.d(TAG, "onDestroy: Unbinding from the recording service.");
            if (getActivity() != null)
                getActivity().unbindService(mConnection);
            mBound = false;
        }
        recordingHandler.removeCallbacks(recordingRunnable);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Builds "in case of emergency" plus "at <number>", or ends the text with a period when there
     * is no number. Two specific fallback numbers get a fixed two-line title instead.
     */
    private void updatePanicButtonTitle() {
        try {
            String panicPhone = getPanicNumber();
            String title = getString(R.string.in_case_of_emergency) + (StringHelper.isNullOrEmpty(panicPhone) ? "." : " " + getString(R.string.at) + " " + panicPhone);
            if ("0700000001".equalsIgnoreCase(panicPhone) || "0800000003".equalsIgnoreCase(panicPhone))
                title = "National Call Centre\n0800 00 00 03";
            if (tvPanicButtonTitle != null)
                tvPanicButtonTitle.setText(title);
        } catch (Exception ex) {
            Logger.e(TAG, "updatePanicButtonTitle error", ex, true);
        }
    }

    /**
     * When LocationResult.getLocation reports that it could not start, a dialog offers to open the
     * system location settings; a touch outside the dialog does not dismiss it.
     */
    private void startLocationService() {
        final LocationResult locationResult = new LocationResult();
        if (!locationResult.getLocation(this) && getContext() != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(getString(R.string.location_not_active));
            alert.setMessage(getString(R.string.enable_location_message));
            alert.setPositiveButton(getString(R.string.ok_string),  (dialog, which) -> {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            });
            alert.setNegativeButton(getString(R.string.cancel),  (dialog, which) -> {
                // Do nothing
            });
            Dialog dialog = alert.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Fixes are ignored when null, while inactive or when the fragment is detached. Accepted fixes
     * are stored both here and app-wide.
     */
    @Override
    public void gotLocation(Location location) {
        try {
            if (location != null && active && this.isAdded()) {
                this.lastLocation = location;
                AccessControlApplication.setLocation(location);
                Logger.d(TAG, "Received location update > lat: " + location.getLatitude() + " lon:" + location.getLongitude() + " accuracy: " + location.getAccuracy());
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // The label update is posted to the UI thread because this callback may not
                    // run on it; an accuracy of 12.6 m is rounded and shown as 13 m.
                    activity.runOnUiThread(() -> tvAccuracy.setText(getString(R.string.location_accurate_message) + (Math.round(location.getAccuracy())) + " m."));
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "gotLocation", e, true);
        }
    }

    private boolean isLocationPermissionGranted() {
        return ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Gathers every missing permission into a single request. The code stays 172 when only
     * location is missing and becomes 174 as soon as microphone, call (when that setting is on) or
     * storage is missing. The return value reflects only fine location.
     */
    public boolean checkPanicPermissionsGranted() {
        boolean locationPermissionGranted = true;

        int requestCode = 172;
        List<String> permissionsNecessary = new ArrayList<>();
        final String permissionRequiredMessage = getString(R.string.cannot_display_without_permission);

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsNecessary.add(Manifest.permission.ACCESS_FINE_LOCATION);
            locationPermissionGranted = false;
        }

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionsNecessary.add(Manifest.permission.RECORD_AUDIO);
            requestCode = 174;
        }

        if(AppData.getInstance().getMobileAppSOSCallPermission()){
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                permissionsNecessary.add(Manifest.permission.CALL_PHONE);
                requestCode = 174;
            }
        }

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsNecessary.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            requestCode = 174;
        }

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsNecessary.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            requestCode = 174;
        }

        final int finalPermissionRequestCode = requestCode;

        final String[] finalPermissions = permissionsNecessary.toArray(new String[permissionsNecessary.size()]);
        if (finalPermissions.length > 0) {
            Snackbar.make(_view, permissionRequiredMessage, Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.ok_string), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                requestPermissions( finalPermissions, finalPermissionRequestCode);
                            } catch (Exception e) {
                                Logger.e(TAG, "requestPermissions", e, true);
                            }
                        }
                    }).show();
        }

        return locationPermissionGranted;
    }

    /**
     * Codes 172 and 174 are handled the same way and look only at the first result. Location is
     * added first whenever it is requested, so it is the first result then. Location is checked
     * again directly before updates start and the map is refreshed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String toastText;
        switch (requestCode) {
            case 172: // Location
            case 174: // Multiple
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toastText = getString(R.string.location_can_be_displayed);
                    try {
                        if (isLocationPermissionGranted()) {
                            if (getView() != null)
                                Snackbar.make(getView(), toastText, Snackbar.LENGTH_SHORT).show();
                            startLocationService();
                            mapFragment.getMapAsync(this);
                        }
                    } catch (Exception ex) {
                        Logger.e(TAG, "Could not enable map location.", ex, true);
                    }
                }
                break;

                // A microphone grant from the recording prompt restarts startRecordingService,
                // which now passes its permission check and binds.
                case 173: // Handle MIC permission
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        toastText = getString(R.string.panic_can_record);
                        try {
                            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                Snackbar.make(_view, toastText, Snackbar.LENGTH_SHORT).show();
                                startRecordingService();
                            }
                        } catch (Exception ex) {
                            Logger.e(TAG, "Could not enable audio recording to file.", ex, true);
                        }
                    }
                    break;
        }
    }


    /**
     * Enables the my-location layer only with fine location permission, and disables gestures
     * while the paywall is shown.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        try {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
            }
        } catch (Exception ex) {
            Logger.e(TAG, "Could not get location or possibly get permissions.", ex, true);
        }
        googleMap.getUiSettings().setAllGesturesEnabled(!isPayWallEnabled);

        if (isLocationPermissionGranted()) {
            try {
                googleMap.setOnMyLocationChangeListener(location -> {
                    if (location != null) {
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
                        // Zoom falls linearly with accuracy: 1000 m gives zoom 5, 100 m gives
                        // (-900 / -900) * 10 + 5 = 15, and 10 m gives 16.
                        CameraUpdate cameraUpdateZoom = CameraUpdateFactory.zoomTo(((location.getAccuracy() - 1000f) / -900f) * 10f + 5f);
                        googleMap.moveCamera(cameraUpdate);
                        googleMap.animateCamera(cameraUpdateZoom);

                        // Map location changes go through the same gotLocation path as
                        // LocationResult fixes, so both sources update lastLocation and the label.
                        gotLocation(location);
                    }
                });
            } catch (Exception ex) {
                Logger.e(TAG, "setOnMyLocationChangeListener", ex, true);
            }
        }
    }



    /**
     * The paywall shows only when a feature message exists and the SOS flag is not true. It then
     * disables the panic and medical buttons and map gestures; otherwise all of these are
     * re-enabled.
     */
    private void displayPayWallIfNecessary() {
        String advancedFeatureMessage = AppData.getInstance().getSOSAdvancedFeatureMessage();
        Logger.d(TAG, "SOSAdvancedFeatureMessage: " + advancedFeatureMessage);
        if (advancedFeatureMessage != null && !advancedFeatureMessage.isEmpty() && AppData.getInstance().getIsSOS() != true) {
            relPayWall.setVisibility(View.VISIBLE);
            tvPayWall.setText(advancedFeatureMessage);
            btnPanicButtonMedical.setEnabled(false);
            btnPanicButtonPanic.setEnabled(false);
            if (googleMap != null)
                googleMap.getUiSettings().setAllGesturesEnabled(false);
            isPayWallEnabled = true;
        } else {
            relPayWall.setVisibility(View.GONE);
            btnPanicButtonMedical.setEnabled(true);
            btnPanicButtonPanic.setEnabled(true);
            if (googleMap != null)
                googleMap.getUiSettings().setAllGesturesEnabled(true);
            isPayWallEnabled = false;
        }
    }

    /**
     * The dialog is created before sendPanic because the response callback dismisses it; it is
     * shown only after the request has been started.
     */
    private void panicButtonClicked(View view) {
        progressDialog = new ProgressDialog(getActivity());
        if (lastLocation == null) {
            lastLocation = new Location("");
            lastLocation.setLatitude(0);
            lastLocation.setLongitude(0);
        }
        sendPanic(lastLocation, view);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    private void sendPanic(Location lastKnownLocation, View view) {
        // Latitude and longitude are formatted with at most six decimals, so -26.2041234 is sent
        // as -26.204123. Argument {4} turns the symptom into "panic-medical" for the medical
        // button and leaves it as "panic" for the other two. The random UUID makes every request
        // URL unique. The numbers take a point whatever the device's locale.
        String url = new MessageFormat("{0}Cases/CreateJSON?membershipNumber={1}&Latitude={2,number,###.######}&Longitude={3,number,###.######}&symptom=panic{4}&random={5}", Locale.US).format(new Object[]{
                AppData.getInstance().getBaseUrl(),
                AppData.getInstance().getMemberNumber(),
                lastKnownLocation.getLatitude(),
                lastKnownLocation.getLongitude(),
                view.getId() == R.id.btnPanicButtonMedical ? "-medical" : "",
                UUID.randomUUID()});
            // Chosen before the request so that the roadside flag and the number are in place when
            // the callback calls startPanicCall.
            panicPhoneNumber = getPanicNumberForButtonPressed(view.getId());
        HttpClientHelper.GET(url,  (HttpResponseResult result) -> {
            // Dismiss the progress dialog
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // Check if request was successful
            if (result.Error == null) {
                // Dashes in the response become colons for the message, and quotes are stripped
                // for the recording id: a body of "12-30" in quotes shows as "12:30" in quotes,
                // and the id becomes 12-30.
                String time = result.StringResult.replace('-', ':');
                recordingID = result.StringResult.replaceAll("\"", "");
                time = MessageFormat.format(getString(R.string.security_notified), time);
                // On success the call starts before the alert is shown, and recording follows only
                // for non-roadside panics.
                startPanicCall();
                DialogHelper.showAlertDialog(getActivity(), getString(R.string.panic_button), time);
                // Start recording unless this was a roadside panic
                if (roadsidePanic)
                    return;
                startRecordingService();
            } else {
                // Host lookup and connection failures get a connectivity message; other errors go
                // to the shared exception handler. Either way the error flag makes startPanicCall
                // dial even for roadside.
                if(result.Error instanceof UnknownHostException || result.Error instanceof HttpHostConnectException)
                    DialogHelper.showAlertDialog(getActivity(), getString(R.string.error), getString(R.string.check_internet_connection));
                else
                    ExceptionHelper.handleException(getActivity(), result.Error);
                serviceCallError = true;
                startPanicCall();
            }
        });
    }

    /**
     * Clears roadsidePanic on every call, so only a roadside press leaves it set; an unknown id
     * gives an empty number.
     */
    private String getPanicNumberForButtonPressed(int buttonId) {
        roadsidePanic = false;
        switch (buttonId){
            case R.id.btnPanicButtonMedical:
                return getMedicalNumber();
            case R.id.btnPanicButtonPanic:
                return getPanicNumber();
            case R.id.btnPanicButtonRoadside:
                roadsidePanic = true;
                return getRoadsideNumber();

        }
        return "";
    }

    /**
     * A roadside panic that reached the server returns without dialing. A number shorter than 3
     * characters is skipped. When the call-permission setting is on, intentForPhoneNumber is used
     * and CALL_PHONE must be granted, otherwise a prompt requests it with code 171. When the
     * setting is off, intentDialForPhoneNumber is started with no permission check.
     */
    private void startPanicCall() {
        if (roadsidePanic && !serviceCallError){
            return;
        }
        serviceCallError = false;
        if (!StringHelper.isNullOrEmpty(panicPhoneNumber) && panicPhoneNumber.length() >= 3) {
            try {
                if(AppData.getInstance().getMobileAppSOSCallPermission()){
                    Intent intent = CallHelper.intentForPhoneNumber(panicPhoneNumber);
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        if (_view != null) {
                            Snackbar.make(_view, getString(R.string.canot_dial_without_permission), Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.ok_string), (view -> {
                                        ActivityCompat.requestPermissions(getActivity(), new String[]{ Manifest.permission.CALL_PHONE }, 171);
                                    })).show();
                        }
                    } else {
                        startActivity(intent);
                    }
                } else {
                    Intent intent = CallHelper.intentDialForPhoneNumber(panicPhoneNumber);
                    startActivity(intent);
                }
            } catch (Exception e) {
                Logger.e(TAG, "Could not make call or possibly get permission.", e, true);
            }
        }
    }

    /**
     * The principal number wins when it is set; otherwise the client config key picks a fallback.
     * One key yields an empty number, which skips the call and ends the title with a period.
     */
    private String getPanicNumber() {
        String number = "";
        if (!TextUtils.isEmpty(AppData.getInstance().getPrincipalPanicNr())) {
            number = AppData.getInstance().getPrincipalPanicNr();
        } else {
            if ("cw70".equalsIgnoreCase(AppData.getInstance().getClientConfigKey()))
                number = "0600000002";
            else if ("UANDS911295".equalsIgnoreCase(AppData.getInstance().getClientConfigKey()))
                number = "";
            else
                number = "0700000001";
        }

        return number;
    }

    /**
     * Returns "" rather than null, so callers can test the result with isNullOrEmpty or its
     * length.
     */
    private String getMedicalNumber(){
        return !StringHelper.isNullOrEmpty(AppData.getInstance().getMobileAppSOSMedicalNumber()) ? AppData.getInstance().getMobileAppSOSMedicalNumber() : "";
    }

    private String getRoadsideNumber(){
        return !StringHelper.isNullOrEmpty(AppData.getInstance().getMobileAppSOSRoadsideNumber()) ? AppData.getInstance().getMobileAppSOSRoadsideNumber() : "";
    }

    /**
     * Shows a progress dialog and calls the server's advanced-feature request. A ReturnCode of 200
     * keeps the dialog up with a confirming message and asks MainActivity to recheck the feature
     * status. A missing ReturnCode, any other code or any exception shows the same error dialog.
     */
    public void requestAdvancedFeatureSOS(FragmentActivity activity) {
        try {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.requesting_feature));
            dialog.show();
            // Request advanced feature
            String url = MessageFormat.format("{0}/Contacts/RequestAdvancedFeatures?ContactNumber={1}", AppData.getInstance().getBaseUrl(), AppData.getInstance().getMemberNumber());

            Logger.i(TAG, "requestAdvancedFeatureSOS: " + url);
            HttpClientHelper.GET(url, (HttpResponseResult result) -> {
                try {
                    // Dismiss dialog
                    if (dialog.isShowing())
                        dialog.dismiss();

                    JSONObject jObject = result.JSONObjectResult;
                    if (jObject != null && jObject.has("ReturnCode")) {
                        if (jObject.getInt("ReturnCode") == 200) {
                            // Keeping this dialog non-null is how refreshFeatures tells that the
                            // check came from this request, so it can show the feature-enabled
                            // message.
                            dialog.setMessage(getString(R.string.confirming));
                            dialog.show();
                            if (getActivity() != null)
                                ((MainActivity)getActivity()).setFeatureStatusCallback(this);
                            if (getActivity() != null)
                                ((MainActivity)getActivity()).checkSupervisorAndFeatureStatus();
                        } else {
                            DialogHelper.showAlertDialog(activity, getString(R.string.error), getString(R.string.error_panic_feature));
                        }
                    } else {
                        Logger.e(TAG, "requestAdvancedFeatureSOS", new Exception("An error occurred while requesting the Panic feature for url > : " + url), true);
                        DialogHelper.showAlertDialog(activity, getString(R.string.error), getString(R.string.error_panic_feature));
                    }
                } catch (Exception ex) {
                    DialogHelper.showAlertDialog(activity, getString(R.string.error), getString(R.string.error_panic_feature));
                }
            });
        } catch (Exception ex) {
            DialogHelper.showAlertDialog(activity, getString(R.string.error), getString(R.string.error_panic_feature));
        }
    }

    /**
     * Called by MainActivity after a status check. The success message appears only when a request
     * from this fragment is pending, and the dialog is nulled so it shows once; the paywall is
     * re-evaluated every time.
     */
    @Override
    public void refreshFeatures() {
        if (dialog != null) {
            if (dialog.isShowing())
                dialog.dismiss();
            dialog = null;
            DialogHelper.showAlertDialog(getActivity(), getString(R.string.feature_enabled), getString(R.string.panic_enable_message));
        }

        displayPayWallIfNecessary();
    }

    /**
     * Each touch-down replaces the field with a fresh 4-second countdown that ticks each second.
     * Seconds are shown by integer division, so 2500 ms remaining displays as 2. Touch-up cancels
     * it through the field.
     */
    private void setTimer(){
        countDownTimer = new CountDownTimer(4000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvPanicButtonHold.setText(getString(R.string.panic_sent_in) + millisUntilFinished / 1000);
            }
            @Override
            public void onFinish(){
            }
        };
      countDownTimer.start();
    }
}
