/*
 * Shows the bookings screen: a pull-to-refresh list of pre-booking cases fetched from the server,
 * plus buttons that start a single, typed-number, future-dated, group, deliveries, regulars or
 * advanced booking. Every booking button goes through one shared listener, which may first run
 * passcode authentication and remembers the clicked view so the same click can be replayed
 * afterwards. A single booking runs from the type chooser to goToAttract, then to the number
 * dialog or a contact picker, and finally to onActivityResult, which writes name, number and case
 * date into the AppData singleton and hands them to MainActivity for the PIN message. A group
 * booking picks several contacts and hands MainActivity a JSON list. The fields pickMethod and
 * isGroupBooking are set by each entry point before the picker runs, and they decide which picker
 * opens and which result branch applies.
 */
package com.galvanix.accesscontrol.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.annimon.stream.Optional;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.onegravity.contactpicker.contact.Contact;
import com.onegravity.contactpicker.contact.ContactDescription;
import com.onegravity.contactpicker.contact.ContactSortOrder;
import com.onegravity.contactpicker.core.ContactPickerActivity;
import com.onegravity.contactpicker.picture.ContactPictureType;
import com.galvanix.accesscontrol.AccessControlApplication;
import com.galvanix.accesscontrol.MainActivity;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.controls.booking.AdvancedBookingActivity;
import com.galvanix.accesscontrol.controls.booking.BookingArrayItem;
import com.galvanix.accesscontrol.controls.booking.BookingArrayItemAdapter;
import com.galvanix.accesscontrol.controls.booking.DeliveriesAndCollectionsActivity;
import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.controls.SwipeRefreshLayout;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.AuthHelper;
import com.galvanix.openitemsdk.helpers.DialogHelper;
import com.galvanix.openitemsdk.helpers.DownloadHelper;
import com.galvanix.openitemsdk.helpers.ExceptionHelper;
import com.galvanix.openitemsdk.helpers.JSONHelper;
import com.galvanix.openitemsdk.helpers.Logger;
import com.galvanix.openitemsdk.helpers.PermissionHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the AuthHelper callbacks so that an authentication started from
 * protectedClickListener reports back here and can resume the interrupted click.
 */
public class BookingsFragment extends Fragment implements AuthHelper.AuthenticationCallbacks {

    public SwipeRefreshLayout viewBookingsSwipeContainer;
    public LinearLayout viewBookingsButtons;
    public RelativeLayout bookingsBookingHeader;
    public Button btnBookingsCancel;
    public ImageButton btnBookingsVisitors;
    public ImageButton btnBookingsPedestrians;
    public ImageButton btnBookingsContractors;
    public ImageButton btnBookingsEvents;
    public LinearLayout viewBookingsContractors;
    public LinearLayout viewBookingsPedestrians;
    public LinearLayout viewBookingsEvents;
    public LinearLayout viewBookingsList;
    /**
     * Set to true only by showDatePicker after a valid group date. goToAttract reads it to pick
     * the multi-contact picker, and onActivityResult resets it after group-picker and
     * in-app-picker results.
     */
    public boolean isGroupBooking = false;
    public static final String TAG="BookingsFragment";
    /**
     * When true, fetchQuickBookings adds each matching row 30 more times, so a single booking
     * appears as 31 rows.
     */
    private static boolean DBG_ROW = false;
    /**
     * Static copy of the hosting activity, assigned in onCreateView, so that the static
     * downloadFileFromURL can build its task without an instance.
     */
    private static Context _context;
    /**
     * Chooses how goToAttract gets a single visitor: from a contact picker or from a typed mobile
     * number.
     */
    private enum PickMethod{
        AddressBook,
        PhoneNumber
    }
    /**
     * Holds the most recent PDF download task; each downloadFileFromURL call replaces it with a
     * new one.
     */
    static DownloadHelper.PDFDownloadTask downloadTask;
    /**
     * Both banner views are looked up and filled by ensureBanner on every resume.
     */
    ImageView ivBanner = null;
    ImageView ivBannerModal = null;
    public TextView tvUserManual;
    private PickMethod pickMethod = PickMethod.AddressBook;
    /**
     * Request codes that onActivityResult switches on. Code 3 marks the in-app picker fallback,
     * whose result drops through to the single-contact handling after the switch.
     */
    public static final int PICK_CONTACT_REQUEST = 1;
    public static final int PICK_CONTACT_GROUP_REQUEST = 2;             
    public static final int PICK_CONTACT_PICKER_REQUEST = 3;             
    /**
     * Inclusive group size limits, 5 and 10 by default. checkGroupBookingAvailability overwrites
     * them when the configured "min,max" value parses, so "3,8" gives 3 and 8.
     */
    private int minGroupBooking = 5;             
    private int maxGroupBooking = 10;             
    private View _view;
    /**
     * The button whose click was interrupted for authentication. onAuthenticationComplete and the
     * 252 passcode result pass it back into protectedClickListener.
     */
    private View authStateView = null;
    public Button btnBookingsRegulars;
    public Button btnBookingsAdvanced;
    public Button btnBookingsAddDeliveriesCollections;
    /**
     * The passcode check applies only when the switch is on, the device runs Lollipop or later,
     * and the passcode is not yet effective. In that case the view is stored, authentication
     * starts, and the listener returns, so the action runs only when it is called again after
     * success. If launching authentication throws, the stack trace is printed and the click
     * carries on into the switch below.
     */
    private View.OnClickListener protectedClickListener = clickedView -> {
        if (AppData.getInstance().getPasscodeSwitch()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!OpenItemData.getInstance().getMobileAppPasscodeEffective()) {
                    try {
                        authStateView = clickedView;
                        AuthHelper.launchAuthenticationProcess((AppCompatActivity) getActivity(), this);
                        return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // The first four cases come from the type chooser. Each records the chosen type id in
        // AppData, restores the list, and calls goToAttract, which acts on the pickMethod and
        // isGroupBooking values left by the entry button pressed earlier.
        switch (clickedView.getId()) {
            case R.id.btnBookingsVisitors:
                AppData.getInstance().selectedQuickBooking = R.id.btnBookingsVisitors;
                hideSelectVisitorOrContractor();
                goToAttract(clickedView);
                break;
            case R.id.btnBookingsPedestrians:
                AppData.getInstance().selectedQuickBooking = R.id.btnBookingsPedestrians;
                hideSelectVisitorOrContractor();
                goToAttract(clickedView);
                break;
            case R.id.btnBookingsContractors:
                AppData.getInstance().selectedQuickBooking = R.id.btnBookingsContractors;
                hideSelectVisitorOrContractor();
                goToAttract(clickedView);
                break;
            case R.id.btnBookingsEvents:
                AppData.getInstance().selectedQuickBooking = R.id.btnBookingsVisitors;
                hideSelectVisitorOrContractor();
                goToAttract(clickedView);
                break;
            // Both add-contact buttons pick from the address book, for now (no case date). The
            // cell-number button sets PhoneNumber, and goToAttract later reads that to show the
            // number dialog. All three book one person, not a group.
            case R.id.btnBookingsAddEvent:
            case R.id.btnBookingsAddEventContactViaList:
                pickMethod = PickMethod.AddressBook;
                isGroupBooking = false;
                AppData.getInstance().selectedCaseDate = null;
                showSelectVisitorOrContractor();
                break;
            // selectedCaseDate is left as it is here; showPhoneNumberPicker clears it once a
            // number is entered.
            case R.id.btnBookingsAddEventEnterCellNumberViaList:
                pickMethod = PickMethod.PhoneNumber;
                isGroupBooking = false;
                showSelectVisitorOrContractor();
                break;
            // A group booking goes through the optional disclaimer and a date picker before any
            // contacts are picked.
            case R.id.btnBookingsAddGroupBookingViaContactList:
                startGroupBooking();
                break;
            // A future booking picks the date first, then shows the type chooser.
            case R.id.btnBookingsAddFutureBookingViaContactList:
                doFutureBooking();
                break;
            case R.id.btnBookingsAddDeliveriesCollections:
                try {
                    startActivity(new Intent(getActivity(), DeliveriesAndCollectionsActivity.class));
                } catch (Exception e) {
                    Log.e(TAG, "Error opening collections and delivery scheduler.", e);
                }
                break;
            case R.id.btnBookingsRegulars:
                try {
                    // Collapses the header to zero height and adds a VisitorFragment, tagged
                    // "VisitorFragment", into the viewBookingsList container.
                    bookingsBookingHeader.getLayoutParams().height = 0;
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.add(R.id.viewBookingsList, new VisitorFragment(), "VisitorFragment");
                    transaction.commit();
                } catch (Exception e) {
                    Log.e(TAG, "Error opening  Regular Visitors.", e);
                }
                break;
            case R.id.btnBookingsAdvanced:
                try {
                    startActivity(new Intent(getActivity(), AdvancedBookingActivity.class));
                } catch (Exception e) {
                    Log.e(TAG, "Error opening advanced delivery fragment.", e);
                }
                break;
        }
    };
    public ListView lstBookingsEvents;
    public Button btnBookingsAddEvent;
    public Button btnBookingsAddEventContactViaList;
    public Button btnBookingsAddEventEnterCellNumberViaList;
    public Button btnBookingsAddFutureBookingViaContactList;
    public Button btnBookingsAddGroupBookingViaContactList;
    FragmentActivity activity;


    protected Drawable backgroundDrawable = null;

    /**
     * Wraps the activity's content root for DialogHelper. It reads the activity field assigned in
     * onCreateView, so it must not be called before that.
     */
    public WeakReference<View> getWeakContentView() {
        return new WeakReference<>(activity.findViewById(android.R.id.content));
    }

    /**
     * Weak reference to the hosting activity, used by the DialogHelper alerts in onActivityResult.
     */
    public WeakReference<Context> getWeakContext() {
        return new WeakReference<>(activity);
    }

    public BookingsFragment() {
    }

    /**
     * Inflates the layout, binds the views, applies the AppData feature flags to button
     * visibility, wires the listeners and starts the first fetch. Any exception goes to
     * ExceptionHelper, and whatever view exists at that point is still returned.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            _view = null;
            // With no container, the base Fragment implementation supplies the view; the
            // no-argument constructor gives it no layout, so it yields null.
            if (container == null) {
                _view = super.onCreateView(inflater, container, savedInstanceState);
            } else {
                try {
                    _view = inflater.inflate(R.layout.bookings, container, false);
                } catch (OutOfMemoryError e) {
                    Crashlytics.log(Log.ERROR, TAG, "Could not inflate view.");
                    Crashlytics.logException(e);

                    System.gc();

                    return _view;
                }
            }

            activity = getActivity();
            // This static context is the one downloadFileFromURL later hands to the download task.
            _context = activity;
            AccessControlApplication application = (AccessControlApplication) activity.getApplication();

            viewBookingsSwipeContainer = _view.findViewById(R.id.viewBookingsSwipeContainer);
            // The refresh spinner alternates between white and light blue.
            viewBookingsSwipeContainer.setColorSchemeColors(getResources().getColor(R.color.white),
                    getResources().getColor(R.color.lightblue),
                    getResources().getColor(R.color.white),
                    getResources().getColor(R.color.lightblue));
            viewBookingsSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    fetchQuickBookings();
                }
            });

            lstBookingsEvents = _view.findViewById(R.id.lstBookingsEvents);
            lstBookingsEvents.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Pull-to-refresh is enabled only at the very top of the list: the first
                    // visible item must be position 0 and its top edge must not be scrolled above
                    // the list. An empty list counts as 0. For example, with the first row 20 px
                    // scrolled up, top is -20, so the swipe is disabled and the gesture scrolls
                    // the list instead.
                    int topRowVerticalPosition =
                            (view == null || view.getChildCount() == 0) ?
                                    0 : view.getChildAt(0).getTop();
                    viewBookingsSwipeContainer.setEnabled(((firstVisibleItem == 0) && (topRowVerticalPosition >= 0)));
                }
            });

            // The fetch needs only the swipe container and list, both bound above. onResume
            // fetches again, so a newly created view sends two requests.
            fetchQuickBookings();

            viewBookingsButtons = _view.findViewById(R.id.viewBookingsButtons);
            bookingsBookingHeader = _view.findViewById(R.id.lblBookingsBookingHeader);
            btnBookingsCancel = _view.findViewById(R.id.btnBookingsCancel);
            btnBookingsVisitors = _view.findViewById(R.id.btnBookingsVisitors);
            btnBookingsPedestrians = _view.findViewById(R.id.btnBookingsPedestrians);
            btnBookingsContractors = _view.findViewById(R.id.btnBookingsContractors);
            viewBookingsContractors = _view.findViewById(R.id.viewBookingsContractors);
            viewBookingsPedestrians = _view.findViewById(R.id.viewBookingsPedestrians);
            viewBookingsEvents = _view.findViewById(R.id.viewBookingsEvents);
            btnBookingsEvents = _view.findViewById(R.id.btnBookingsEvents);
            // The events section is always hidden here, whatever the flags say.
            viewBookingsEvents.setVisibility(View.GONE);

            // Must follow the four lookups above, because it changes the contractor and pedestrian
            // rows and buttons.
            updateContractorVisibility();

            viewBookingsList = _view.findViewById(R.id.viewBookingsList);
            btnBookingsAddEvent = _view.findViewById(R.id.btnBookingsAddEvent);

            btnBookingsAddEventContactViaList = _view.findViewById(R.id.btnBookingsAddEventContactViaList);
            btnBookingsAddEventEnterCellNumberViaList = _view.findViewById(R.id.btnBookingsAddEventEnterCellNumberViaList);
            btnBookingsAddFutureBookingViaContactList = _view.findViewById(R.id.btnBookingsAddFutureBookingViaContactList);
            btnBookingsAddGroupBookingViaContactList = _view.findViewById(R.id.btnBookingsAddGroupBookingViaContactList);
            btnBookingsAddDeliveriesCollections = _view.findViewById(R.id.btnBookingsAddDeliveriesCollections);
            btnBookingsRegulars = _view.findViewById(R.id.btnBookingsRegulars);
            btnBookingsAdvanced = _view.findViewById(R.id.btnBookingsAdvanced);

            // AppData feature flags decide which entry buttons appear; hidden buttons still
            // receive the shared listener below.
            btnBookingsAddFutureBookingViaContactList.setVisibility(AppData.getInstance().getMobileAppInviteFuture() ? View.VISIBLE : View.GONE);
            btnBookingsAddEventEnterCellNumberViaList.setVisibility(AppData.getInstance().getMobileAppInviteNumber() ? View.VISIBLE : View.GONE);
            btnBookingsAddEvent.setVisibility(AppData.getInstance().getMobileAppInviteContact() ? View.VISIBLE : View.GONE);
            btnBookingsAddEventContactViaList.setVisibility(AppData.getInstance().getMobileAppInviteContact() ? View.VISIBLE : View.GONE);
            btnBookingsAddDeliveriesCollections.setVisibility(AppData.getInstance().getMobileAppCollectionsDeliveries() ? View.VISIBLE : View.GONE);

            // Only below API 23 are these 50×50-pixel left icons set in code; on newer releases
            // the buttons keep whatever the layout defines.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Drawable iconAddressBook = btnBookingsAddEventContactViaList.getContext().getResources().getDrawable(R.drawable.icon_addressbook);
                iconAddressBook.setBounds(0, 0, 50, 50);
                btnBookingsAddEventContactViaList.setCompoundDrawables(iconAddressBook, null, null, null);

                Drawable iconEnterNumber = btnBookingsAddEventEnterCellNumberViaList.getContext().getResources().getDrawable(R.drawable.icon_enternumber);
                iconEnterNumber.setBounds(0, 0, 50, 50);
                btnBookingsAddEventEnterCellNumberViaList.setCompoundDrawables(iconEnterNumber, null, null, null);

                Drawable iconCalendar = btnBookingsAddFutureBookingViaContactList.getContext().getResources().getDrawable(R.drawable.icon_calender);
                iconCalendar.setBounds(0, 0, 50, 50);
                btnBookingsAddFutureBookingViaContactList.setCompoundDrawables(iconCalendar, null, null, null);

                Drawable iconDeliveryTruck = btnBookingsAddGroupBookingViaContactList.getContext().getResources().getDrawable(R.drawable.icon_delivery_truck);
                iconDeliveryTruck.setBounds(0, 0, 50, 50);
                btnBookingsAddDeliveriesCollections.setCompoundDrawables(iconDeliveryTruck, null, null, null);

                Drawable iconGroupBooking = btnBookingsAddDeliveriesCollections.getContext().getResources().getDrawable(R.drawable.icon_groupbooking);
                iconGroupBooking.setBounds(0, 0, 50, 50);
                btnBookingsAddGroupBookingViaContactList.setCompoundDrawables(iconGroupBooking, null, null, null);

                Drawable iconRegularVisitors = btnBookingsRegulars.getContext().getResources().getDrawable(R.drawable.icon_regulars);
                iconRegularVisitors.setBounds(0, 0, 50, 50);
                btnBookingsRegulars.setCompoundDrawables(iconRegularVisitors, null, null, null);

                Drawable iconAdvancedBooking = btnBookingsAdvanced.getContext().getResources().getDrawable(R.drawable.icon_advanced_booking);
                iconAdvancedBooking.setBounds(0, 0, 50, 50);
                btnBookingsAdvanced.setCompoundDrawables(iconAdvancedBooking, null, null, null);
            }

            // Runs after binding, because it shows or hides the group button.
            checkGroupBookingAvailability();

            // The regulars button appears only when both the regulars flag and the
            // regulars-tab-hidden flag are true.
            btnBookingsRegulars.setVisibility(AppData.getInstance().getMobileAppRegulars() && AppData.getInstance().getMobileAppRegularsTabHidden() ? View.VISIBLE : View.GONE);

            // Starting state: the type chooser is hidden and the booking list is shown.
            viewBookingsButtons.setVisibility(View.GONE);
            viewBookingsList.setVisibility(View.VISIBLE);

            // Cancel refetches only when the list is hidden, meaning the chooser was open, and
            // then swaps the chooser back for the list.
            btnBookingsCancel.setOnClickListener(view -> {
                if (viewBookingsList.getVisibility() == View.GONE) {
                    fetchQuickBookings();
                }
                hideSelectVisitorOrContractor();
            });

            btnBookingsAddEvent.setOnClickListener(protectedClickListener);
            btnBookingsAddEventContactViaList.setOnClickListener(protectedClickListener);
            btnBookingsAddEventEnterCellNumberViaList.setOnClickListener(protectedClickListener);
            btnBookingsAddFutureBookingViaContactList.setOnClickListener(protectedClickListener);
            btnBookingsAddGroupBookingViaContactList.setOnClickListener(protectedClickListener);

            btnBookingsVisitors.setOnClickListener(protectedClickListener);
            btnBookingsPedestrians.setOnClickListener(protectedClickListener);
            btnBookingsContractors.setOnClickListener(protectedClickListener);
            btnBookingsEvents.setOnClickListener(protectedClickListener);
            btnBookingsAddDeliveriesCollections.setOnClickListener(protectedClickListener);
            btnBookingsRegulars.setOnClickListener(protectedClickListener);
            btnBookingsAdvanced.setOnClickListener(protectedClickListener);
            btnBookingsAdvanced.setVisibility(AppData.getInstance().getMobileAppMobileAdvancedBookings() ? View.VISIBLE : View.GONE);

            // A row tap opens MainActivity's action sheet for that adapter position; the cast
            // requires the host to be MainActivity.
            lstBookingsEvents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ((MainActivity) getActivity()).showQuickBookRowSelectActionSheet((BookingArrayItemAdapter) lstBookingsEvents.getAdapter(), position);
                }
            });

        } catch (Exception e) {
            ExceptionHelper.handleException(activity, e);
        }

        return _view;
    }

    @Override
    public void onAuthenticationComplete(boolean authenticated) {
        if (authenticated) {
            if (authStateView != null) {
                protectedClickListener.onClick(authStateView);
            }
        }
    }

    @Override
    public void onAuthenticationError(Exception e) {
    }


    /**
     * Asks for a mobile number. On entry it stores a fixed placeholder name, the number and a null
     * case date in AppData, passes them to MainActivity for the PIN message when still attached,
     * and refetches. Cancel only refetches.
     */
    private void showPhoneNumberPicker() {
        DialogHelper.showEnterMobileNumberDialog(activity, getString(R.string.booking_cell_number), new DialogHelper.NumberEnteredListener() {
            @Override
            public void numberEntered(String mobileNumber) {
                AppData.getInstance().selectedPersonName = "Number Entered";
                AppData.getInstance().setSelectedPhoneNumber(mobileNumber);
                AppData.getInstance().selectedCaseDate = null;
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).getPINMessageAndShowActionSheet(AppData.getInstance().getSelectedPhoneNumber(), AppData.getInstance().selectedPersonName, AppData.getInstance().selectedCaseDate);
                }
                fetchQuickBookings();
            }

            @Override
            public void cancel() {
                fetchQuickBookings();
            }
        });
    }

    /**
     * Reads the "min,max" group setting. An empty value or "0,0" hides the group button.
     * Otherwise, a value that splits into exactly two integers sets the limits and shows the
     * button, so "2,6" gives 2 and 6. A non-number such as "a,6" throws NumberFormatException and
     * hides the button. A value like "5," or "1,2,3" splits into one or three parts and leaves the
     * limits and visibility unchanged.
     */
    private void checkGroupBookingAvailability() {
        if (StringHelper.isNullOrEmpty(AppData.getInstance().getMobileAppGroupBookingsMinMax()) || "0,0".equals(AppData.getInstance().getMobileAppGroupBookingsMinMax())) {
            if (btnBookingsAddGroupBookingViaContactList != null) {
                btnBookingsAddGroupBookingViaContactList.setVisibility(View.GONE);
                return;
            }
        }
        if (AppData.getInstance().getMobileAppGroupBookingsMinMax().contains(",")) {
            try {
                String[] minAndMax = AppData.getInstance().getMobileAppGroupBookingsMinMax().split(",");
                if (minAndMax.length == 2) {
                    minGroupBooking = Integer.parseInt(minAndMax[0]);
                    maxGroupBooking = Integer.parseInt(minAndMax[1]);
                    btnBookingsAddGroupBookingViaContactList.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                btnBookingsAddGroupBookingViaContactList.setVisibility(View.GONE);
                Crashlytics.log(Log.ERROR, TAG, "Could not read max and min group booking: " + e.getMessage());
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Starts a DownloadHelper PDF task with the URL and file name as its two parameters, using the
     * static activity context from onCreateView.
     */
    static void downloadFileFromURL(String strURL, String name) {
        downloadTask = new DownloadHelper.PDFDownloadTask(_context);
        downloadTask.execute(new String[]{strURL, name});
    }


    /**
     * When contractors or pedestrians are enabled, shows the type chooser in place of the list.
     * With neither enabled there is only one choice, so it records Visitors and calls goToAttract
     * directly with the visitors button.
     */
    private void showSelectVisitorOrContractor() {

        if (AppData.getInstance().getMobileAppContractors() || AppData.getInstance().getMobileAppPedestrians()) {
            if (viewBookingsButtons.getVisibility() == View.GONE) {
                viewBookingsButtons.setVisibility(View.VISIBLE);
            }
            if (viewBookingsList.getVisibility() == View.VISIBLE) {
                viewBookingsList.setVisibility(View.GONE);
            }
        } else {
            AppData.getInstance().selectedQuickBooking = R.id.btnBookingsVisitors;
            hideSelectVisitorOrContractor();
            goToAttract(btnBookingsVisitors);
        }

    }

    /**
     * Restores the list and hides the chooser; both visibility checks make repeated calls
     * harmless.
     */
    private void hideSelectVisitorOrContractor() {
        if (viewBookingsList.getVisibility() == View.GONE) {
            viewBookingsList.setVisibility(View.VISIBLE);
        }
        if (viewBookingsButtons.getVisibility() == View.VISIBLE) {
            viewBookingsButtons.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a date picker set to today and accepts a date from now up to one month ahead. An
     * earlier or later date shows a message whose OK calls this method again to reopen the picker.
     * A valid date is stored as selectedCaseDate, and the type chooser then leads to the
     * single-contact picker.
     */
    public void doFutureBooking() {
        Calendar c = Calendar.getInstance(); //current date

        int mYear = c.get(Calendar.YEAR); // current year
        int mMonth = c.get(Calendar.MONTH); // current month
        int mDay = c.get(Calendar.DAY_OF_MONTH); // current day
        // Forces the single address-book path. A PhoneNumber method or group booking left over
        // from an earlier click would otherwise show the number dialog or the group picker.
        pickMethod = PickMethod.AddressBook;
        isGroupBooking = false;

        DatePickerDialog datePickerDialog = new DatePickerDialog(btnBookingsAddFutureBookingViaContactList.getContext(),
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // The new calendar keeps the current time of day with the picked date.
                        // Compared with c, taken when the dialog opened, picking today passes:
                        // opened at 10:00:00 and picked at 10:00:05 gives a later value.
                        Calendar selectedCal = Calendar.getInstance();
                        selectedCal.set(Calendar.YEAR, year);
                        selectedCal.set(Calendar.MONTH, monthOfYear);
                        selectedCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        if (selectedCal.compareTo(c) < 0) {
                            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                            alertDialog.setMessage(getString(R.string.future_date_message));
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            doFutureBooking();

                                        }
                                    });
                            alertDialog.show();
                        } else {
                            // The upper bound is computed at selection time as one calendar month
                            // from now; Calendar clamps a day past the end of the next month to
                            // that month's last day.
                            Calendar maxDate = Calendar.getInstance();
                            maxDate.add(Calendar.MONTH, 1);

                            if (selectedCal.compareTo(maxDate) > 0) {
                                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                                alertDialog.setMessage(getString(R.string.specify_date_message));
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                doFutureBooking();

                                            }
                                        });
                                alertDialog.show();
                            } else {
                                // Stores the picked date together with the current time of day.
                                AppData.getInstance().selectedCaseDate = selectedCal.getTime();
                                showSelectVisitorOrContractor();
                            }
                        }
                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.show();

    }

    /**
     * Shows the configured disclaimer first when there is one. OK continues to the date picker;
     * Cancel dismisses the dialog and ends the group flow.
     */
    private void startGroupBooking() {
        String disclaimer = AppData.getInstance().getMobileAppGroupBookingsDisclaimer();
        if (StringHelper.isNullOrEmpty(disclaimer)) {
            showDatePicker();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

            alertDialog.setTitle(getString(R.string.group_booking));
            alertDialog.setMessage(disclaimer);
            alertDialog.setPositiveButton(getString(R.string.ok), (dialog, which) -> showDatePicker());
            alertDialog.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                try {
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Applies the same now-to-one-month window as doFutureBooking, with its own message strings. A
     * valid date marks the booking as a group and goes straight to goToAttract, skipping the type
     * chooser.
     */
    private void showDatePicker() {
        Calendar c = Calendar.getInstance(); //current date

        int mYear = c.get(Calendar.YEAR); // current year
        int mMonth = c.get(Calendar.MONTH); // current month
        int mDay = c.get(Calendar.DAY_OF_MONTH); // current day
        // A group is picked from the address book, whatever method an earlier click left.
        pickMethod = PickMethod.AddressBook;

        DatePickerDialog datePickerDialog = new DatePickerDialog(btnBookingsAddGroupBookingViaContactList.getContext(),
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        Calendar selectedCal = Calendar.getInstance();
                        selectedCal.set(Calendar.YEAR, year);
                        selectedCal.set(Calendar.MONTH, monthOfYear);
                        selectedCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        if (selectedCal.compareTo(c) < 0) {
                            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                            alertDialog.setMessage(getString(R.string.future_date_message));
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_string),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            showDatePicker();

                                        }
                                    });
                            alertDialog.show();
                        } else {
                            Calendar maxDate = Calendar.getInstance();
                            maxDate.add(Calendar.MONTH, 1);

                            if (selectedCal.compareTo(maxDate) > 0) {
                                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                                alertDialog.setMessage(getString(R.string.specify_date_within));
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_string),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                showDatePicker();

                                            }
                                        });
                                alertDialog.show();
                            } else {
                                AppData.getInstance().selectedCaseDate = selectedCal.getTime();
                                // Must be set before goToAttract, which reads it to choose
                                // doGroupBooking.
                                isGroupBooking = true;
                                goToAttract(btnBookingsAddGroupBookingViaContactList);
                            }
                        }
                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    /**
     * The view-dependent refreshes run only when a view exists, which excludes the out-of-memory
     * path in onCreateView. The list and background reload on every resume.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            Crashlytics.log(Log.INFO, TAG, "Setting screen name: " + TAG);
            Crashlytics.setString("CurrentSelectedTab", TAG);
            if (_view != null) {
                ensureBanner();
                updateContractorVisibility();
                updateUserManual();
            }

            fetchQuickBookings();
            loadPersonalizedBackground();
        } catch (Exception e) {
            ExceptionHelper.handleException(activity, e);
        }
    }

    /**
     * Lets MainActivity fill both banner views, but only while the bookings tab is selected; any
     * failure is logged through Logger.
     */
    protected void ensureBanner() {
        try {
            ivBanner = getView().findViewById(R.id.iv_banner);
            ivBannerModal = getView().findViewById(R.id.iv_banner_modal);
            if (((MainActivity) getActivity()).isTabSelected(getResources().getString(R.string.bookings))) {
                ((MainActivity) getActivity()).setBanner(ivBanner);
                ((MainActivity) getActivity()).setBanner(ivBannerModal);
            }

        } catch (Exception ex) {
            Logger.e(TAG, "ensureBanner", ex, true);
        }
    }


    /**
     * Returns early if the layout is missing or the fragment is not added. The first call
     * downloads a client image on an AsyncTask background thread, decodes it, caches it in
     * backgroundDrawable and posts it to the UI thread. Later calls reuse the cached drawable.
     */
    protected void loadPersonalizedBackground() {
        try {
            LinearLayout linearLayout = _view.findViewById(R.id.viewBookingsLinearLayout);
            if (linearLayout == null || !isAdded())
                return;

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            if (backgroundDrawable == null) {
                AsyncTask.execute(() -> {
                    // The image address is built from the client config key, or from the external
                    // client id when isGloportal() is true.
                    String urlString = "https://cdn.vendor.example/content/images/logos/{clientConfigKey}-small.jpg".replace("{clientConfigKey}", AppData.getInstance().getClientConfigKey());
                    if (AccessControlApplication.isGloportal())
                        urlString = "https://mobi.client.example/assets/bgs/" + AppData.getInstance().getExternalClientID() + "-small.png";
                    Uri uri = Uri.parse(urlString);
                    try {
                        URL url = new URL(urlString);
                        try {
                            // The connection is wrapped for Firebase Performance monitoring.
                            // setDefaultUseCaches also changes the default for URLConnections
                            // opened later.
                            final URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                            connection.setDefaultUseCaches(true);
                            connection.setUseCaches(true);

                            InputStream stream = connection.getInputStream();
                            // decodeStream returns null for data it cannot decode, in which case
                            // the drawable holds no bitmap.
                            Bitmap bm = BitmapFactory.decodeStream(stream);
                            stream.close();

                            // The view's resources, which a detached fragment no longer has.
                            backgroundDrawable = new BitmapDrawable(linearLayout.getResources(), bm);

                            // Views may only be changed on the UI thread, so the background is
                            // posted through the activity captured in onCreateView.
                            activity.runOnUiThread(() -> linearLayout.setBackground(backgroundDrawable));

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                });

            } else
                linearLayout.setBackground(backgroundDrawable);


        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * In PhoneNumber mode the number dialog opens. Otherwise READ_CONTACTS must be granted; if it
     * is not, an indefinite snackbar offers OK, which requests the permission with code 175, and
     * the method stops there. With permission, isGroupBooking chooses between the multi-contact
     * and single-contact pickers.
     */
    public void goToAttract(View v) {
        try {
            if (pickMethod == PickMethod.PhoneNumber) {
                showPhoneNumberPicker();

            } else {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                    Snackbar.make(_view, getResources().getString(R.string.contacts_permission), Snackbar.LENGTH_INDEFINITE)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Request the permission.
                                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                                            175);

                                }
                            })
                            .show();
                    return;
                }

                try {
                    if (isGroupBooking) {
                        doGroupBooking();
                    } else {
                        showContactPicker();
                        isGroupBooking = false;
                    }
                } catch (Exception ex) {
                    Crashlytics.log(Log.ERROR, TAG, getString(R.string.not_enable_contact_reading) + ex.getMessage());
                    Crashlytics.logException(ex);
                }
            }
        } catch (Exception e) {
            ExceptionHelper.handleException(getContext(), e);
        }
    }

    /**
     * Tries the system picker first, under PICK_CONTACT_REQUEST. Intent.setType clears the data
     * URI given in the constructor, so the pick is by the phone_v2 type alone. If starting it
     * throws, for example when no app handles it, the in-app ContactPickerActivity opens instead,
     * limited to contacts with phones, under PICK_CONTACT_PICKER_REQUEST.
     */
    public void showContactPicker() {

        try {
            Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            pickContactIntent.setType("vnd.android.cursor.dir/phone_v2");
            startActivityForResult(pickContactIntent, PICK_CONTACT_REQUEST);

        } catch (Exception e) {
            //an error has occurred so we use the library for our own in-app picker
            Crashlytics.logException(e);

            startActivityForResult(new Intent(activity, ContactPickerActivity.class)
                            .putExtra(ContactPickerActivity.EXTRA_CONTACT_BADGE_TYPE, ContactPictureType.ROUND.name())
                            .putExtra(ContactPickerActivity.EXTRA_SHOW_CHECK_ALL, true)
                            .putExtra(ContactPickerActivity.EXTRA_CONTACT_DESCRIPTION, ContactDescription.ADDRESS.name())
                            .putExtra(ContactPickerActivity.EXTRA_CONTACT_DESCRIPTION_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                            .putExtra(ContactPickerActivity.EXTRA_CONTACT_SORT_ORDER, ContactSortOrder.AUTOMATIC.name())
                            .putExtra(ContactPickerActivity.EXTRA_ONLY_CONTACTS_WITH_PHONE, true),
                    PICK_CONTACT_PICKER_REQUEST);
        }
    }


    /**
     * Opens the in-app multi-select picker with a check-all option, limited to contacts with
     * phones. Its result returns under PICK_CONTACT_GROUP_REQUEST, and any Throwable is passed to
     * ExceptionHelper.
     */
    private void doGroupBooking() {
        try {
            startActivityForResult(new Intent(activity, ContactPickerActivity.class)
                            .putExtra(ContactPickerActivity.EXTRA_CONTACT_BADGE_TYPE, ContactPictureType.ROUND.name())
                            .putExtra(ContactPickerActivity.EXTRA_SHOW_CHECK_ALL, true)
                            .putExtra(ContactPickerActivity.EXTRA_CONTACT_DESCRIPTION, ContactDescription.ADDRESS.name())
                            .putExtra(ContactPickerActivity.EXTRA_CONTACT_DESCRIPTION_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                            .putExtra(ContactPickerActivity.EXTRA_CONTACT_SORT_ORDER, ContactSortOrder.AUTOMATIC.name())
                            .putExtra(ContactPickerActivity.EXTRA_ONLY_CONTACTS_WITH_PHONE, true),
                    PICK_CONTACT_GROUP_REQUEST);
        } catch (Throwable t) {
            ExceptionHelper.handleException(getActivity(), t);
        }
    }

    /**
     * Handles only code 175, the request made from goToAttract's snackbar. On grant it tells the
     * user contacts are now open and opens the single-contact picker at once; a denial is only
     * logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        if (requestCode == 175) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Crashlytics.log(Log.DEBUG, TAG, getString(R.string.access_contacts_granted));

                try {
                    if (_view != null) {
                        // Snackbar.make throws IllegalArgumentException when it finds no suitable
                        // parent view, so the catch falls back to a long toast.
                        Snackbar.make(_view, R.string.contacts_now_opened, Snackbar.LENGTH_LONG)
                                .show();
                    }
                } catch (IllegalArgumentException e) {
                    try {
                        DialogHelper.showLongToast(getActivity(), getString(R.string.contacts_now_opened));
                    } catch (Exception ex) {
                        //unimportant exception
                    }

                }

                try {
                    showContactPicker();
                } catch (Exception ex) {
                    Crashlytics.log(Log.ERROR, TAG, getString(R.string.contacts_not_opened) + ex.getMessage());
                    Crashlytics.logException(ex);
                }
            } else {
                Crashlytics.log(Log.DEBUG, TAG, getString(R.string.contacts_permission_denied));
            }
        }
    }

    /**
     * Dispatches on the request code. The passcode result, system-picker results and unknown codes
     * return inside the switch. Group-picker and in-app-picker results continue to the shared code
     * below, which handles a single contact only when isGroupBooking is false. Any Throwable goes
     * to ExceptionHelper.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            super.onActivityResult(requestCode, resultCode, data);
            ContentResolver cr = AccessControlApplication.getAppContext().getContentResolver();
            Cursor cur;


            switch (requestCode) {
                case 252: // returned from the passcode screen
                    if (resultCode == Activity.RESULT_OK) {
                        // Marks the passcode as entered, then replays the click that was stored
                        // before authentication.
                        OpenItemData.getInstance().setMobileAppPasscode("OK");
                        if (authStateView != null) {
                            protectedClickListener.onClick(authStateView);
                        }
                    }
                    return;
                case PICK_CONTACT_REQUEST:
                    if (resultCode == Activity.RESULT_OK) {
                        // Reads the display name and phone number from the returned row. If a
                        // column is missing, getColumnIndex gives -1, getString throws, and the
                        // error reaches ExceptionHelper.
                        Uri contactData = data.getData();
                        cur = cr.query(contactData, null, null, null, null);
                        if (cur.moveToFirst()) {
                            AppData.getInstance().selectedPersonName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            AppData.getInstance().setSelectedPhoneNumber(cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));

                            // An empty number shows an alert. Otherwise MainActivity sends the
                            // PIN; the case date is the future date from doFutureBooking, or null
                            // from the contact buttons.
                            if (StringHelper.isNullOrEmpty(AppData.getInstance().getSelectedPhoneNumber())) {
                                DialogHelper.showAlertDialog(getActivity(), getString(R.string.no_phone_numbers_valid), getString(R.string.no_phone_number_message));
                            } else {
                                ((MainActivity) getActivity()).getPINMessageAndShowActionSheet(AppData.getInstance().getSelectedPhoneNumber(), AppData.getInstance().selectedPersonName, AppData.getInstance().selectedCaseDate);
                            }
                        }
                        cur.close();
                    }
                    return;
                case PICK_CONTACT_GROUP_REQUEST:
                    if (resultCode == Activity.RESULT_OK) {
                        @SuppressWarnings("unchecked")
                        List<Contact> contacts = (List<Contact>) data.getSerializableExtra(ContactPickerActivity.RESULT_CONTACT_DATA);

                        JSONArray selectedVisitors = new JSONArray();
                        // The contact count must lie in the inclusive range. With 5..10, picking 4
                        // or 11 shows "select between 5 and 10 contacts", and OK reopens the group
                        // picker. The nonzero test matters only when min is 0, as with "0,3".
                        if (contacts.size() != 0 && contacts.size() >= minGroupBooking && contacts.size() <= maxGroupBooking) {
                            for (Contact contactIter : contacts) {
                                // Each contact overwrites the selected name and number in AppData,
                                // so after the loop they hold the last contact. Contacts without a
                                // number are skipped with a toast, so five picked with one lacking
                                // a number sends four.
                                AppData.getInstance().selectedPersonName = contactIter.getDisplayName();
                                AppData.getInstance().setSelectedPhoneNumber(AppData.getNumberForContactPickerContact(contactIter));
                                if (StringHelper.isNullOrEmpty(AppData.getInstance().getSelectedPhoneNumber())) {
                                    DialogHelper.showShortToast(getActivity(), getString(R.string.no_phone_number_message));
                                } else {
                                    JSONObject j = new JSONObject();
                                    j.put("ContactNumber", AppData.getInstance().getSelectedPhoneNumber());
                                    j.put("Name", AppData.getInstance().selectedPersonName);
                                    // Each visitor gets a fresh random UUID.
                                    j.put("abid", UUID.randomUUID());
                                    selectedVisitors.put(j);
                                }
                            }
                        } else {
                            DialogHelper.showAlertDialog(getWeakContext(), "", getString(R.string.select_between) + " " + minGroupBooking + " " + getString(R.string.and) + " " + maxGroupBooking + " " + getString(R.string.contacts_string), (dialog, which) -> doGroupBooking());
                            return;
                        }

                        // A message is created only when at least one contact had a number; its
                        // callback refetches the booking list.
                        if (selectedVisitors.length() > 0) {
                            ((MainActivity) getActivity()).createGroupMessage(selectedVisitors, this::fetchQuickBookings);
                        }

                    }
                    break;
                // The in-app single-picker result is handled by the shared code after the switch.
                case PICK_CONTACT_PICKER_REQUEST:
                    break;
                default:
                    return;
            }

            // Single booking from the in-app contact picker
            if (resultCode == Activity.RESULT_OK && !isGroupBooking) {

                @SuppressWarnings("unchecked")
                List<Contact> contacts = (List<Contact>) data.getSerializableExtra(ContactPickerActivity.RESULT_CONTACT_DATA);

                JSONArray selectedVisitors = new JSONArray();
                // Exactly one contact is required. Any other count, including none, shows an alert
                // whose OK calls showContactPicker again, which tries the system picker first.
                if (contacts.size() == 1) {
                    for (Contact contactIter : contacts) {
                        AppData.getInstance().selectedPersonName = contactIter.getDisplayName();
                        // Only the mobile-type number is taken, so a contact with only a home
                        // number leads to the no-number alert.
                        AppData.getInstance().setSelectedPhoneNumber(contactIter.getPhone(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
                        if (StringHelper.isNullOrEmpty(AppData.getInstance().getSelectedPhoneNumber())) {
                            DialogHelper.showAlertDialog(getActivity(), getString(R.string.no_phone_numbers_valid), getString(R.string.no_phone_number_message));
                        } else {
                            ((MainActivity) getActivity()).getPINMessageAndShowActionSheet(AppData.getInstance().getSelectedPhoneNumber(), AppData.getInstance().selectedPersonName, AppData.getInstance().selectedCaseDate);
                        }
                    }
                } else {
                    DialogHelper.showAlertDialog(getWeakContext(), "", getString(R.string.select_one_contact), (dialog, which) -> showContactPicker());
                }
            }
            // Reset after group-picker and in-app-picker results, including cancelled ones, so the
            // next single booking does not open the group picker.
            isGroupBooking = false;
        } catch (Throwable t) {
            ExceptionHelper.handleException(getActivity(), t);
        }


    }

    /**
     * Each flag shows or hides both the row and its button together.
     */
    public void updateContractorVisibility() {
        if (AppData.getInstance().getMobileAppContractors()) {
            viewBookingsContractors.setVisibility(View.VISIBLE);
            btnBookingsContractors.setVisibility(View.VISIBLE);
        } else {
            viewBookingsContractors.setVisibility(View.GONE);
            btnBookingsContractors.setVisibility(View.GONE);
        }
        if (AppData.getInstance().getMobileAppPedestrians()) {
            viewBookingsPedestrians.setVisibility(View.VISIBLE);
            btnBookingsPedestrians.setVisibility(View.VISIBLE);
        } else {
            viewBookingsPedestrians.setVisibility(View.GONE);
            btnBookingsPedestrians.setVisibility(View.GONE);
        }
    }

    /**
     * The manual link appears only when a manual URL is configured and the booking list is empty;
     * it is re-checked on resume and at the end of every fetch callback. When tapped, URLs
     * containing ".pdf" are downloaded, and any other URL is opened with ACTION_VIEW.
     */
    public void updateUserManual() {
        try {
            final String userManualURL = AppData.getInstance().getMobileAppAndroidUserManual();

            TextView userManualView = getView().findViewById(R.id.tv_file);

            if (userManualURL != null && !userManualURL.isEmpty() && AppData.getInstance().quickBookList.isEmpty()) {
                userManualView.setVisibility(View.VISIBLE);

                userManualView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //Handle file differently than link
                        if (userManualURL.contains(".pdf")) {

                            // The file name is the text after the last "=", or after the last "/"
                            // when there is no "=". It is URL-decoded, which turns "+" into a
                            // space, and any "+" left from "%2B" is also replaced. For example,
                            // ".../User%20Guide.pdf" gives "User Guide.pdf".
                            String temp[] = null;
                            if (userManualURL.contains("="))
                                temp = userManualURL.split("=");
                            else
                                temp = userManualURL.split("/");

                            String path = temp[temp.length - 1];
                            try {
                                path = URLDecoder.decode(path, "UTF-8");
                            } catch (UnsupportedEncodingException ex) {
                                Log.e(TAG, "Could not decode file URL.", ex);
                            }

                            String fileName = path.replace("+", " ");

                            // The download starts only when the helper returns true for
                            // WRITE_EXTERNAL_STORAGE; otherwise this tap does nothing more.
                            if (PermissionHelper.isPermissionGrantedAndRequest(_context, BookingsFragment.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                downloadFileFromURL(userManualURL, fileName);
                            }

                        } else {
                            Uri uri = Uri.parse(userManualURL);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    }
                });
            } else {
                userManualView.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Could not update user manual.", ex);
        }
    }

    /**
     * Returns the configured base URL. When it is empty, it first signs out through the
     * application if still attached, and still returns the empty value.
     */
    protected String getBaseUrlWithSignout() {
        String baseUrl = AppData.getInstance().getBaseUrl();

        if (StringHelper.isNullOrEmpty(baseUrl))
            Optional.ofNullable(getActivity()).map(Activity::getApplication).executeIfPresent(application -> ((AccessControlApplication) application).signOut());

        return baseUrl;
    }

    /**
     * Shows the spinner. With no base URL it signs out and returns. Otherwise it POSTs the member
     * number and a symptom filter to Cases/ListJSON. An array result rebuilds
     * AppData.quickBookList and sets a new adapter. An object carrying ReturnCode is a server
     * error, and any other result is treated as no connection. The finally block stops the spinner
     * and re-checks the manual link.
     */
    public void fetchQuickBookings() {
        try {
            viewBookingsSwipeContainer.setRefreshing(true);

            if (StringHelper.isNullOrEmpty(AppData.getInstance().getBaseUrl())) {
                Optional.ofNullable(getActivity()).map(Activity::getApplication).executeIfPresent(application -> ((AccessControlApplication) application).signOut());

                return;
            }

            String stringUrl = APIHelper.getBaseUrlWithPathString("Cases/ListJSON");
            // MessageFormat fills the five placeholders, giving
            // "pre-book-Visitors,pre-book-Contractors,pre-book-Pedestrians,pre-book-Vehicles,pre-book-CollectionsDeliveries,App-Auth".
            String symptomString = MessageFormat.format("pre-book-{0},pre-book-{1},pre-book-{2},pre-book-{3},pre-book-{4},App-Auth",
                    "Visitors",
                    "Contractors",
                    "Pedestrians",
                    "Vehicles",
                    "CollectionsDeliveries");
            Map<String, String> data = new HashMap<String, String>();

            data.put("membershipNumber", OpenItemData.getInstance().getMemberNumber());
            data.put("symptom", symptomString);

            HttpClientHelper.volleyPOSTFormData(stringUrl, data, result -> {

                try {
                    if (result.Error == null) {
                        if (result.JSONArrayResult != null) {       //Successful request, parsing results
                            JSONObject jObj;
                            BookingArrayItem bookingRow;
                            // The shared list is cleared before parsing. A row that throws is
                            // reported, and parsing continues with the next row.
                            AppData.getInstance().quickBookList.clear();
                            for (int i = 0; i < result.JSONArrayResult.length(); i++) {
                                try {
                                    jObj = (JSONObject) result.JSONArrayResult.get(i);
                                    String symptom = JSONHelper.getString(jObj, "Symptom");
                                    // Only symptoms starting with "pre-book" become rows, so
                                    // App-Auth cases are dropped.
                                    if (!StringHelper.isNullOrEmpty(symptom) && symptom.startsWith("pre-book")) {
                                        bookingRow = new BookingArrayItem();
                                        bookingRow.BookingDateTime = JSONHelper.getDate(jObj, "CreationDate");
                                        bookingRow.CaseID = JSONHelper.getString(jObj, "CaseID");

                                        // The PIN is the second dash-separated part of CaseID, so
                                        // "ABC-4821-X" gives "4821"; fewer than two parts gives
                                        // "NoPin".
                                        List<String> caseIDSplit = StringHelper.split(bookingRow.CaseID, "-");
                                        if (caseIDSplit != null && caseIDSplit.size() >= 2) {
                                            bookingRow.BookingPin = caseIDSplit.get(1);
                                        } else {
                                            bookingRow.BookingPin = "NoPin";
                                        }

                                        bookingRow.StatusCode = JSONHelper.getString(jObj, "StatusCode");
                                        // The visitor's name comes from the Comments field and the
                                        // phone number from Cellphone.
                                        bookingRow.VisitorName = JSONHelper.getString(jObj, "Comments");
                                        bookingRow.VisitorPhoneNumber = JSONHelper.getString(jObj, "Cellphone");
                                        AppData.getInstance().quickBookList.add(bookingRow);
                                        if (DBG_ROW) {
                                            for (int j = 0; j < 30; j++)
                                                AppData.getInstance().quickBookList.add(bookingRow);
                                        }
                                    }

                                } catch (Exception ex) {
                                    ExceptionHelper.handleException(activity, ex);
                                }
                            }
                            // A new adapter is built on every fetch over the shared AppData list.
                            BookingArrayItemAdapter adapter = new BookingArrayItemAdapter(getActivity(),
                                    R.layout.booking_array_item, AppData.getInstance().quickBookList);
                            lstBookingsEvents.setAdapter(adapter);
                        } else if (result.JSONObjectResult != null && result.JSONObjectResult.has("ReturnCode")) {        //Error handling
                            JSONObject joResult = result.JSONObjectResult;
                            int returnCode = joResult.getInt("ReturnCode");
                            String message = JSONHelper.getString(joResult, "Message");
                            Crashlytics.log(Log.DEBUG, TAG, "Fetch Quick Bookings > : " + message);
                            Crashlytics.logException(new Exception("Fetch Quick Bookings > : " + message));
                            // For code 702, a message containing "expired" in any case offers an
                            // email to support or Cancel, which dismisses and signs out. Other 702
                            // messages offer only OK, which signs out. Any other code shows a
                            // plain error alert.
                            if (returnCode == 702) {
                                if (message.toLowerCase().contains("expired")) {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                                    alertDialogBuilder.setTitle("Error");
                                    alertDialogBuilder.setMessage(message);
                                    alertDialogBuilder.setPositiveButton(getString(R.string.email_support_heading), new SupportEmailClickListener(BookingsFragment.this, message));
                                    alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DismissAndSignOutClickListener(BookingsFragment.this));

                                    alertDialogBuilder.show();
                                } else {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                                    alertDialogBuilder.setTitle(getString(R.string.error));
                                    alertDialogBuilder.setMessage(message);
                                    alertDialogBuilder.setPositiveButton(getString(R.string.ok_string), new SignOutClickListener(BookingsFragment.this));
                                    alertDialogBuilder.show();
                                }
                            } else
                                DialogHelper.showAlertDialog(getActivity(), getString(R.string.error), message);
                        } else {//No results, no exception
                            // With neither an array nor a ReturnCode object, the
                            // internet-disconnected notice is shown on the content view.
                            DialogHelper.showInternetDisconnected(getWeakContentView());
                        }
                    } else {//Request failed for exception
                        // Unknown-host and connection-refused errors show the
                        // check-your-connection message; every other error goes to
                        // ExceptionHelper.
                        if (result.Error instanceof UnknownHostException || result.Error instanceof HttpHostConnectException) {
                            DialogHelper.showAlertDialog(getActivity(), getString(R.string.error), getString(R.string.check_internet_connection));
                        } else {
                            ExceptionHelper.handleException(getActivity(), result.Error);
                        }
                    }

                } catch (Exception e) {
                    ExceptionHelper.handleException(getActivity(), e);
                } finally {
                    viewBookingsSwipeContainer.setRefreshing(false);
                    updateUserManual();
                }
            });
        } catch (Exception e) {
            ExceptionHelper.handleException(getActivity(), e);
        }

    }

    private void setBackground(LinearLayout layout, Drawable backgroundDrawable) {

    }

}
