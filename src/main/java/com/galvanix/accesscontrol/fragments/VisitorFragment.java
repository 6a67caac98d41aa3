/*
 * Shows the member's regular visitors from the server and lets the user add, remove, filter and
 * schedule them. onCreateView inflates the layout and binds the loading overlay, then
 * initRegulars, initPossibleRegulars and initSearch attach the listeners, and initRegulars starts
 * the first fetch. Each successful fetch clears and refills the shared AppData lists regularsList
 * and regularsPossibleList and builds a new adapter over them. The add and remove requests go
 * through APIHelper, and their callbacks call fetchRegulars again, which also resets the static
 * delete-mode flag. Results from the contact picker and the schedule screen come back through
 * onActivityResult.
 */
package com.galvanix.accesscontrol.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.annimon.stream.Optional;
import com.crashlytics.android.Crashlytics;
import com.galvanix.accesscontrol.AccessControlApplication;
import com.galvanix.accesscontrol.MainActivity;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.controls.regulars.ProspectiveVisitorActivity;
import com.galvanix.accesscontrol.controls.regulars.RegularPossibleArrayItem;
import com.galvanix.accesscontrol.controls.regulars.RegularPossibleArrayItemAdapter;
import com.galvanix.accesscontrol.controls.regulars.VisitorArrayItem;
import com.galvanix.accesscontrol.controls.regulars.VisitorArrayItemAdapter;
import com.galvanix.accesscontrol.controls.regulars.VisitorSchedule;
import com.galvanix.accesscontrol.controls.regulars.VisitorScheduleActivity;
import com.galvanix.accesscontrol.events.VisitorArrayItemEvent;
import com.galvanix.openitemsdk.controls.SwipeRefreshLayout;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.DialogHelper;
import com.galvanix.openitemsdk.helpers.ExceptionHelper;
import com.galvanix.openitemsdk.helpers.JSONHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;

import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Implements FeatureStatusCallback so the host can call refreshFeatures. It also implements
 * OnKeyListener so a back key on the search box or the root view removes this fragment.
 */
public class VisitorFragment extends Fragment implements MainActivity.FeatureStatusCallback, View.OnKeyListener
{

    /**
     * onKey uses this value for logging and for the Crashlytics screen name, and also looks the
     * fragment up by it. It therefore has to match the tag the fragment was added under, or
     * back-key removal finds nothing.
     */
    public static final String TAG = "VisitorFragment";

    /**
     * Set in onCreateView and read by the dialogs and by updateForDeleteMode, so it is null until
     * the view has been created.
     */
    FragmentActivity _activity;

    /* Search */
    protected EditText etSearch = null;
    /**
     * initSearch relabels this button and bSearchAdd as clear buttons. etSearch filters the
     * regulars list and etSearchAdd filters the possible-visitors list.
     */
    private Button bSearch = null;
    protected EditText etSearchAdd = null;
    private Button bSearchAdd = null;
    public RelativeLayout searchContainer, searchContainerAdd;

    /**
     * Created in onCreateView with the root view and used by the add and remove form posts.
     */
    private APIHelper apiHelper = null;
    private View _view;
    /* Regulars */
    public LinearLayout viewRegularsList;
    public ListView lstRegularsEvents;
    /**
     * This panel and viewRegularsList are shown one at a time. showPossibleRegulars swaps to this
     * panel; cancel, or a successful add, swaps back.
     */
    public LinearLayout viewRegularsPossibleList;
    public ListView lstRegularsPossibleListEvents;
    public Button btnRegularsPossibleListOk;
    public Button btnRegularsPossibleListCancel;
    public SwipeRefreshLayout viewRegularsSwipeContainer;
    public SwipeRefreshLayout viewRegularsPossibleListSwipeContainer;
    public Button btnRegularsAddEvent;
    public Button btnDeleteVisitors;
    public Button btnEditVisitors;
    public Button btnCancelEditVisitors;
    /**
     * Stops repeated refreshFeatures calls from stacking more than one disabled-feature dialog; it
     * is cleared again when OK is pressed.
     */
    private boolean isRegularsDisabledAlertShowing = false;
    /**
     * Static, so edit/delete mode is shared by every instance and outlives the view. Each call to
     * fetchRegulars resets it to false.
     */
    private static boolean isDeleteMode = false;

    VisitorArrayItemAdapter mVisitorAdapter;
    RegularPossibleArrayItemAdapter regularPossibleArrayItemAdapter;
    /**
     * Request codes for startActivityForResult. onActivityResult has cases for the first two. A
     * PROSPECTIVE_VISITOR result matches no case, so it only reinstalls the list click listener.
     */
    public static final int PICK_REGULAR_REQUEST_CODE = 200;
    public static final int SHOW_SCHEDULE_REQUEST_CODE = 201;
    public static final int PROSPECTIVE_VISITOR_REQUEST_CODE = 202;

    /**
     * ButterKnife assigns this in onCreateView, so showLoading and hideLoading can be used only
     * after that bind call.
     */
    @BindView(R.id.loading)
    View loading;
    private Unbinder unbinder;

    /**
     * When true, each parsed row is added six times in all (once plus five more references to the
     * same object), in both fetch methods.
     */
    private static boolean DBG_ROW = false;

    /**
     * DialogHelper.showInternetDisconnected receives this wrapper around the activity's content
     * root. It needs _activity to be set already.
     */
    public WeakReference<View> getWeakContentView() {
        return new WeakReference<>(_activity.findViewById(android.R.id.content));
    }

    public WeakReference<Context> getWeakContext() {
        return new WeakReference<>(_activity);
    }

    /**
     * If container is null, no layout is inflated and the base Fragment's view is used. Any
     * exception during inflation or wiring is reported, and whatever view exists is still
     * returned.
     */
    @SuppressWarnings({"deprecation", "ResourceType"})
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {


        try {
            if (container == null) {
                _view = super.onCreateView(inflater, container, savedInstanceState);
            } else {
                _view = inflater.inflate(R.layout.visitors, container, false);
            }

            // Must run before the init calls, because initRegulars reaches updateForDeleteMode,
            // which calls invalidateOptionsMenu on _activity.
            _activity = getActivity();

            apiHelper = new APIHelper(getActivity(), _view);

            // Binding has to happen before initRegulars, because its fetchRegulars call uses
            // showLoading on the bound loading view.
            unbinder = ButterKnife.bind(this, _view);

            // initRegulars also fires the first fetch. The search listeners from initSearch cope
            // with the adapters not existing yet, because the search methods null-check them.
            initRegulars();
            initPossibleRegulars();
            initSearch();
        }
        catch (Exception e)
        {
            ExceptionHelper.handleException(getContext(), e);
        }

        return _view;
    }

    protected void showLoading() {
        this.loading.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        this.loading.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Records this tab as the current screen in crash reports each time the fragment
            // resumes.
            Crashlytics.log(Log.INFO, TAG, "Setting screen name: " + TAG);
            Crashlytics.setString("CurrentSelectedTab", TAG);
        }
        catch (Exception e)
        {
            ExceptionHelper.handleException(getContext(), e);
        }
    }



    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        try {

            super.onActivityResult(reqCode, resultCode, data);

            // Reinstalls the list click listener before handling any result. The listener removes
            // itself before launching the schedule screen, so without this, taps on the list would
            // do nothing after returning.
            setListAdapterOnClickListener();
            // Uses the application context's resolver, so the contact query does not depend on
            // this fragment still being attached.
            ContentResolver cr = AccessControlApplication.getAppContext().getContentResolver();

            switch (reqCode) {

                // For a picked contact, reads the first row's display name and number into
                // AppData. It then warns about a missing number or hands the number, name and
                // AppData.selectedCaseDate to MainActivity's PIN action sheet. data is expected to
                // be non-null with RESULT_OK.
                case PICK_REGULAR_REQUEST_CODE:
                    if (resultCode == Activity.RESULT_OK) {

                        // The user picked a contact.
                        // The Intent's data Uri identifies which contact was selected.

                        // getData() method will have the Content Uri of the selected contact
                        Uri contactUri = data.getData();

                        // A null projection returns every column. The code then reads the phone
                        // DISPLAY_NAME and DATA1 columns. If either is absent, getColumnIndex
                        // gives -1 and getString throws, and the outer catch reports it.
                        Cursor cursor = cr.query(contactUri, null, null, null, null);
                        if (cursor != null) { //If the cursor returned is valid
                            if (cursor.moveToFirst()) {
                                //Fetch the display name
                                AppData.getInstance().selectedPersonName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                //Fetch the phone number
                                AppData.getInstance().setSelectedPhoneNumber(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1)));
                                // The check reads the number back through the getter after setting
                                // it, and an empty or null number leads to the alert instead of
                                // the PIN flow.
                                if (StringHelper.isNullOrEmpty(AppData.getInstance().getSelectedPhoneNumber()))
                                    DialogHelper.showAlertDialog(getActivity(), getString(R.string.no_phone_numbers_valid), getString(R.string.no_phone_number_message));
                                else {
                                    ((MainActivity)getActivity()).getPINMessageAndShowActionSheet(AppData.getInstance().getSelectedPhoneNumber(), AppData.getInstance().selectedPersonName, AppData.getInstance().selectedCaseDate);
                                }
                            }
                            //Close the cursor
                            cursor.close();
                        }
                    }
                    break;
                // Any return from the schedule screen, whatever the result code, refetches the
                // list so edits made there appear.
                case SHOW_SCHEDULE_REQUEST_CODE:
                    fetchRegulars();
                    break;
            }

        } catch (Throwable t) {
            ExceptionHelper.handleException(getActivity(), t);
        }
    }

    /**
     * Same routing as the listener installed in initRegulars, but exceptions are reported
     * silently. It replaces that listener after the first activity result.
     */
    private void setListAdapterOnClickListener() {
        if (lstRegularsEvents != null) {
            lstRegularsEvents.setOnItemClickListener((parent, clickedView, position, id) -> {
                try {
                    // The position is mapped through the adapter's filter, so a tap on a filtered
                    // list gives the visible item rather than the regularsList entry at that
                    // index.
                    final VisitorArrayItem item = mVisitorAdapter.getItemAtPositionHandlingFilter(position);
                    Crashlytics.log(Log.DEBUG, TAG, "Regular clicked with visitor schedule: " + ((item.VisitorSchedule != null)? item.VisitorSchedule.toString() : "null"));

                    // With the detail-segue flag on, every tap opens the schedule screen.
                    // Otherwise only two taps do anything: a Switch on a row with no schedule
                    // calls RegularUpdate, and any tap on a row with a schedule opens it.
                    if (AppData.getInstance().getMobileAppRegularDetailSegue()) {
                        // Detaching the listener before launching stops further taps from starting
                        // more schedule screens. onActivityResult reattaches it.
                        lstRegularsEvents.setOnItemClickListener(null);
                        showVisitorScheduleActivity(item);
                    } else {

                        if (item.VisitorSchedule == null && clickedView instanceof Switch) {
                            RegularUpdate(item);
                        } else if (item.VisitorSchedule != null) {
                            lstRegularsEvents.setOnItemClickListener(null);
                            showVisitorScheduleActivity(item);
                        }
                    }
                } catch (Exception e) {
                    ExceptionHelper.handleExceptionSilent(getContext(), e);
                }
            });
        }
    }

    private void initSearch() {
        // Search controls
        searchContainer = this._view.findViewById(R.id.search_container);
        // Both search boxes filter on every text change through afterTextChanged. Each clear
        // button empties its box, reapplies an empty filter and hides the keyboard.
        etSearch = this._view.findViewById(R.id.et_search);
        bSearch = this._view.findViewById(R.id.button_search);

        searchContainerAdd = this._view.findViewById(R.id.search_container_2);
        etSearchAdd = this._view.findViewById(R.id.et_search_2);
        bSearchAdd = this._view.findViewById(R.id.button_search_2);

        searchContainer.setVisibility(View.VISIBLE);
        searchContainerAdd.setVisibility(View.VISIBLE);

        // Sets only the no-suggestions flag, with no input class bits.
        etSearch.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchVisitors(s.toString());
            }
        });
        bSearch.setText(getString(R.string.clear));
        bSearch.setVisibility(View.VISIBLE);
        bSearch.setOnClickListener(view -> {
            // setText("") already fires afterTextChanged with an empty string, so the following
            // call applies the empty filter a second time.
            etSearch.setText("");
            searchVisitors("");
            hideKeyboard();
        });

        etSearchAdd.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        etSearchAdd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                searchPossibleVisitors(s.toString());
            }
        });
        bSearchAdd.setText(getString(R.string.clear));
        bSearchAdd.setVisibility(View.VISIBLE);
        bSearchAdd.setOnClickListener(view -> {
            etSearchAdd.setText("");
            searchPossibleVisitors("");
            hideKeyboard();
        });


        // Focuses the regulars search box. Both the box and the root view send key events to
        // onKey, so back is handled whichever one has focus.
        etSearch.requestFocus();
        etSearch.setOnKeyListener(this);
        _view.setOnKeyListener(this);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Removes the fragment only on key release. Returning true for both the down and up back
        // events consumes them, so the activity does not also act on back.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            FragmentManager fm = getFragmentManager();
            Fragment fragment = fm.findFragmentByTag(TAG);
            if (fragment != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(fragment);
                ft.commit();
            }
        }
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    final void hideKeyboard() {
        // Hides the soft keyboard for whichever view in the activity has focus; if nothing has
        // focus, it does nothing.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void searchVisitors(String query) {
        Crashlytics.log(Log.DEBUG, TAG, "Search visitors: " + query);
        // Filtering runs through the adapter's Filter. The null check covers typing before the
        // first successful fetch has created the adapter.
        if (mVisitorAdapter != null && mVisitorAdapter.getFilter() != null)
            mVisitorAdapter.getFilter().filter(query);
    }

    private void searchPossibleVisitors(String query) {
        Crashlytics.log(Log.DEBUG, TAG, "Search possible visitors: " + query);
        // Same as searchVisitors, for the possible-visitors adapter, which exists only after
        // fetchRegularsPossible has succeeded.
        if (regularPossibleArrayItemAdapter != null && regularPossibleArrayItemAdapter.getFilter() != null)
            regularPossibleArrayItemAdapter.getFilter().filter(query);
    }

    private void initRegulars() {

        btnDeleteVisitors = _view.findViewById(R.id.button_delete);
        viewRegularsList = _view.findViewById(R.id.viewRegularsList);
        btnRegularsAddEvent = _view.findViewById(R.id.button_add);
        btnEditVisitors = _view.findViewById(R.id.button_edit);
        btnCancelEditVisitors = _view.findViewById(R.id.button_cancel);
        // Looked up locally because only the click handler and empty-state text need these two
        // views.
        TextView lblRegularsRegularTitleText = _view.findViewById(R.id.lblRegularsRegularTitleText);
        TextView emptyView = _view.findViewById(R.id.tv_regulars_empty);

        viewRegularsSwipeContainer = _view.findViewById(R.id.viewRegularsSwipeContainer);
        // Sets the pull-to-refresh spinner colours; pulling down calls fetchRegulars.
        viewRegularsSwipeContainer.setColorSchemeColors(
                getResources().getColor(R.color.white),
                getResources().getColor(R.color.lightblue),
                getResources().getColor(R.color.white),
                getResources().getColor(R.color.lightblue));
        viewRegularsSwipeContainer.setOnRefreshListener(this::fetchRegulars);

        lstRegularsEvents = _view.findViewById(R.id.lstRegularsEvents);
        lstRegularsEvents.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Pull-to-refresh is enabled only when the list is at its very top. If the first
                // row is scrolled up by 12 pixels, top is -12 and the swipe is disabled. An empty
                // list gives top 0, so the swipe stays enabled.
                int top = (listView == null || listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
                viewRegularsSwipeContainer.setEnabled(firstVisibleItem == 0 && top >= 0);
            }
        });
        emptyView.setText(getString(R.string.regularsText));
        // The list shows the regularsText string whenever its adapter is empty or missing.
        lstRegularsEvents.setEmptyView(emptyView);
        viewRegularsList.setVisibility(View.VISIBLE);

        // First version of the row routing, without a try/catch. setListAdapterOnClickListener
        // replaces it after an activity result.
        lstRegularsEvents.setOnItemClickListener((parent, clickedView, position, id) -> {
            final VisitorArrayItem item = mVisitorAdapter.getItemAtPositionHandlingFilter(position);
            Crashlytics.log(Log.DEBUG, TAG, "Regular clicked with visitor schedule: " + ((item.VisitorSchedule != null)? item.VisitorSchedule.toString() : "null"));

            if (AppData.getInstance().getMobileAppRegularDetailSegue()) {
                lstRegularsEvents.setOnItemClickListener(null);
                showVisitorScheduleActivity(item);
            }
            else {

                if (item.VisitorSchedule == null && clickedView instanceof Switch) {
                    RegularUpdate(item);
                } else if (item.VisitorSchedule != null) {
                    lstRegularsEvents.setOnItemClickListener(null);
                    showVisitorScheduleActivity(item);
                }
            }
        });

        // Tapping the title shows the same explanatory text used for the empty list.
        lblRegularsRegularTitleText.setOnClickListener(v -> DialogHelper.showAlertDialog(_activity, getString(R.string.regularsText)));

        btnRegularsAddEvent.setOnClickListener(v -> addRegularPressed());

        btnEditVisitors.setOnClickListener(v -> editPressed());

        btnCancelEditVisitors.setOnClickListener(v -> cancelPressed());

        btnDeleteVisitors.setOnClickListener((v) -> deleteVisitorsPressed());

        // Applies the current static delete-mode state to the buttons. The fetch that follows
        // resets it to off.
        updateForDeleteMode();

        fetchRegulars();
    }

    private void showVisitorScheduleActivity(VisitorArrayItem item) {
        // Posts the item as a sticky event, so it is kept for the schedule activity to receive
        // when it registers after starting.
        EventBus.getDefault().postSticky(new VisitorArrayItemEvent(item));
        startActivityForResult(new Intent(getContext(), VisitorScheduleActivity.class), SHOW_SCHEDULE_REQUEST_CODE);
    }

    private void editPressed() {
        // Edit and cancel only flip the static flag; updateForDeleteMode updates the buttons and
        // the adapter.
        isDeleteMode = true;
        updateForDeleteMode();
    }

    private void cancelPressed() {
        isDeleteMode = false;
        updateForDeleteMode();
    }

    private void addRegularPressed() {


        // If a prospective-visitor label is configured, asks which kind to add: index 0 (that
        // label) opens ProspectiveVisitorActivity and index 1 shows the possible-visitors panel.
        // With no label, it goes straight to the panel.
        if (!StringHelper.isNullOrEmpty(AppData.getInstance().getMobileAppProspectiveVisitorName())) {

            AlertDialog.Builder prospectiveDialog = new AlertDialog.Builder(getContext());

            prospectiveDialog.setTitle(getString(R.string.RegularType));
            // The order of this array decides the indexes in the switch below, so the two must
            // change together.
            final String[] strings = {AppData.getInstance().getMobileAppProspectiveVisitorName(), getString(R.string.RegularTypeFavourite)};
            prospectiveDialog.setItems(strings, (dialog, which) -> {
                switch (which) {
                    case 1:
                        showPossibleRegulars();
                        break;
                    case 0:
                        showProspectiveVisitorActivity();
                        break;
                }
            });


            prospectiveDialog.create().show();

        }
        else {
            showPossibleRegulars();
        }
    }

    private void showProspectiveVisitorActivity() {
        startActivityForResult(new Intent(getContext(), ProspectiveVisitorActivity.class), PROSPECTIVE_VISITOR_REQUEST_CODE);
    }

    private void showPossibleRegulars() {
        // Fetches only when the panel was hidden, so pressing add again while it is open does not
        // refetch. The main list is then hidden.
        if (viewRegularsPossibleList.getVisibility() == View.GONE) {
            viewRegularsPossibleList.setVisibility(View.VISIBLE);
            hideKeyboard();
            fetchRegularsPossible();
        }
        if (viewRegularsList.getVisibility() == View.VISIBLE) {
            viewRegularsList.setVisibility(View.GONE);
        }
    }

    private void deleteVisitorsPressed() {
        try {
            // Walks positions from last to first, counting by regularsList size and reading rows
            // through mVisitorAdapter.getItem. Each selected row sends its own request, and each
            // response triggers fetchRegulars, so three selected rows lead to three refetches.
            for (int i = AppData.getInstance().regularsList.size() - 1; i >= 0; i--) {
                final VisitorArrayItem visitor = mVisitorAdapter.getItem(i);
                if (visitor.isSelected) {
                    if (visitor.VisitorSchedule != null) {
                        // A row with a schedule has only that schedule removed, by its guid. A row
                        // without one is removed from the regulars by its person identifier.
                        RegularScheduleRemove(visitor.VisitorSchedule.VisitorScheduleGuid, new APIHelper.OperationResultListener() {
                            @Override
                            public void gotOperationResult(boolean bSuccess, String resultData, APIHelper.OperationResult operationResult) throws Exception {
                                // A failed request, a missing result or an unsuccessful result
                                // shows an alert; the list is refetched either way.
                                if (!bSuccess || operationResult == null || !operationResult.isSuccess()) {
                                    DialogHelper.showAlertDialog(_activity, getString(R.string.cannot_delete_visitor_schedule));
                                }
                                fetchRegulars();
                            }
                        });
                    }
                    else {
                        RegularRemove(visitor.PersonIdentifier, new APIHelper.OperationResultListener() {
                            @Override
                            public void gotOperationResult(boolean bSuccess, String resultData, APIHelper.OperationResult operationResult) throws Exception {
                                if (!bSuccess || operationResult == null || !operationResult.isSuccess()) {
                                    DialogHelper.showAlertDialog(_activity, getString(R.string.cannot_delete_visitor_from_regular));
                                }
                                fetchRegulars();
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHelper.handleException(getContext(), e);
        }
    }

    private void updateForDeleteMode() {
        if (isDeleteMode) {
            // In delete mode, edit and add swap places with delete and cancel. INVISIBLE keeps
            // each button's space, so the layout does not shift.
            btnEditVisitors.setVisibility(View.INVISIBLE);
            btnRegularsAddEvent.setVisibility(View.INVISIBLE);
            btnDeleteVisitors.setVisibility(View.VISIBLE);
            btnCancelEditVisitors.setVisibility(View.VISIBLE);
        } else {
            btnEditVisitors.setVisibility(View.VISIBLE);
            btnRegularsAddEvent.setVisibility(View.VISIBLE);
            btnDeleteVisitors.setVisibility(View.INVISIBLE);
            btnCancelEditVisitors.setVisibility(View.INVISIBLE);
        }
        // Tells the adapter to show or hide its selection controls when it exists; before the
        // first fetch there is no adapter to update.
        if (mVisitorAdapter != null) {
            mVisitorAdapter.refreshWithDeleteMode(isDeleteMode);
        }
        // Rebuilds the activity's options menu so it can reflect the new mode.
        _activity.invalidateOptionsMenu();
    }

    private void initPossibleRegulars() {
        btnRegularsPossibleListOk = _view.findViewById(R.id.btnRegularsPossibleListOk);
        // The OK button starts hidden and is handed to each new possible-visitors adapter as
        // btnOK.
        btnRegularsPossibleListOk.setVisibility(View.GONE);

        viewRegularsPossibleListSwipeContainer = _view.findViewById(R.id.viewRegularsPossibleListSwipeContainer);
        // Pulling down on the possible-visitors list refetches it.
        viewRegularsPossibleListSwipeContainer.setOnRefreshListener(this::fetchRegularsPossible);

        lstRegularsPossibleListEvents = _view.findViewById(R.id.lstRegularsPossibleListEvents);
        lstRegularsPossibleListEvents.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Same top-of-list rule as the regulars list: the swipe is enabled only when the
                // first row is fully in view.
                int top = (listView == null || listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
                viewRegularsPossibleListSwipeContainer.setEnabled(firstVisibleItem == 0 && top >= 0);
            }
        });


        viewRegularsPossibleList = _view.findViewById(R.id.viewRegularsPossibleList);
        btnRegularsPossibleListCancel = _view.findViewById(R.id.btnRegularsPossibleListCancel);

        // The panel starts hidden, so showPossibleRegulars sees GONE on first use and triggers a
        // fetch.
        viewRegularsPossibleList.setVisibility(View.GONE);

        btnRegularsPossibleListOk.setOnClickListener(v -> {

            // Turns the spinner on before the requests. The response callbacks turn it off.
            viewRegularsPossibleListSwipeContainer.setRefreshing(true);
            try {

                // A snapshot of the shared list. Callbacks remove successfully added items from it
                // without touching the list the adapter is showing.
                final ArrayList<RegularPossibleArrayItem> list = new ArrayList<>();

                list.addAll(AppData.getInstance().regularsPossibleList);
                // One AddFavorite request is sent for each selected row, working backwards over
                // the snapshot.
                for (int i = list.size() - 1; i >= 0; i--) {

                    final RegularPossibleArrayItem item = list.get(i);
                    if (item.Selected) {

                        RegularsAdd(item.PersonIdentifier, new APIHelper.OperationResultListener() {

                            @Override
                            public void gotOperationResult(boolean bSuccess, String resultData, APIHelper.OperationResult operationResult) throws Exception {
                                // On success, drops the item from the snapshot and returns to the
                                // main list. Each success repeats this, which is harmless because
                                // the same views are shown or hidden again.
                                if (bSuccess && operationResult != null && operationResult.isSuccess()) {
                                    list.remove(item);
                                    viewRegularsPossibleListSwipeContainer.setRefreshing(false);
                                    viewRegularsPossibleList.setVisibility(View.GONE);
                                    viewRegularsList.setVisibility(View.VISIBLE);
                                    hideKeyboard();
                                }
                                else {
                                    // On failure, builds a new adapter over the shared list and
                                    // then replaces that list's contents with the snapshot. The
                                    // snapshot no longer contains items already added by earlier
                                    // successful responses.
                                    regularPossibleArrayItemAdapter = new RegularPossibleArrayItemAdapter(getActivity(), R.layout.regularpossible_array_item, AppData.getInstance().regularsPossibleList);
                                    regularPossibleArrayItemAdapter.btnOK = btnRegularsPossibleListOk;
                                    lstRegularsPossibleListEvents.setAdapter(regularPossibleArrayItemAdapter);

                                    viewRegularsPossibleListSwipeContainer.setRefreshing(false);
                                    AppData.getInstance().regularsPossibleList.clear();
                                    AppData.getInstance().regularsPossibleList.addAll(list);
                                }
                                // Every response, whether it succeeded or failed, refetches the
                                // regulars, and that fetch also hides the loading overlay.
                                fetchRegulars();
                            }
                        });
                    }
                }

            }
            catch (Exception e) {
                ExceptionHelper.handleException(getContext(), e);
            }


        });

        btnRegularsPossibleListCancel.setOnClickListener(v -> {
            // Cancel returns to the main list and refetches it only if the list was hidden, then
            // hides the possible-visitors panel.
            if (viewRegularsList.getVisibility() == View.GONE) {
                fetchRegulars();
                viewRegularsList.setVisibility(View.VISIBLE);
            }
            if (viewRegularsPossibleList.getVisibility() == View.VISIBLE) {
                viewRegularsPossibleList.setVisibility(View.GONE);
            }
        });
    }

    /**
     * With the detail-segue flag on, skips the server and goes straight to notifyRegular, using
     * the schedule comments and contact number, or empty strings when they are null. Otherwise it
     * posts a pre-booking for the visitor and may offer to notify them afterwards.
     */
    public void RegularUpdate(final VisitorArrayItem item) {

        if (AppData.getInstance().getMobileAppRegularDetailSegue()) {
             notifyRegular((item.VisitorSchedule != null && item.VisitorSchedule.Comments != null)? item.VisitorSchedule.Comments : "",
                               (item.ContactNumber != null)? item.ContactNumber : "");
        }
        else {
            showLoading();

            // The member number goes into ContactNumber and the visitor's id into
            // PersonIdentifier. MessageFormat inserts strings as given, but would format a numeric
            // argument with locale grouping, for example 1234567 as 1,234,567.
            String URL = MessageFormat.format("{0}Contacts/PreBookFavorite?ContactNumber={1}&PersonIdentifier={2}",
                    AppData.getInstance().getBaseUrl(),
                    AppData.getInstance().getMemberNumber(),
                    item.PersonIdentifier);

            // With no schedule, the map stays empty and only the query string identifies the
            // booking.
            Map<String, Object> parms = new HashMap<>();
            if (item.VisitorSchedule != null) {
                parms.put("VisitorScheduleGuid", item.VisitorSchedule.VisitorScheduleGuid);
                // Repeat is true if any weekday flag is set: only Friday true gives true, and all
                // seven false gives false. It is recomputed here instead of using the stored
                // Repeat field.
                boolean repeat = (item.VisitorSchedule.Monday |
                        item.VisitorSchedule.Tuesday |
                        item.VisitorSchedule.Wednesday |
                        item.VisitorSchedule.Thursday |
                        item.VisitorSchedule.Friday |
                        item.VisitorSchedule.Saturday |
                        item.VisitorSchedule.Sunday);
                parms.put("Repeat", repeat);
                // The parameter names come from string resources, so any translated value of these
                // resources changes the keys sent.
                parms.put(getString(R.string.after_hours), item.VisitorSchedule.AfterHours);
                parms.put(getString(R.string.monday), item.VisitorSchedule.Monday);
                parms.put(getString(R.string.tuesday), item.VisitorSchedule.Tuesday);
                parms.put(getString(R.string.wednesday), item.VisitorSchedule.Wednesday);
                parms.put(getString(R.string.thursday), item.VisitorSchedule.Thursday);
                parms.put(getString(R.string.friday), item.VisitorSchedule.Friday);
                parms.put(getString(R.string.saturday), item.VisitorSchedule.Saturday);
                parms.put(getString(R.string.sunday), item.VisitorSchedule.Sunday);
                parms.put(getString(R.string.startdate), item.VisitorSchedule.StartDate);
                parms.put(getString(R.string.enddate), item.VisitorSchedule.EndDate);
            }
            // Captured as final values for use in the response lambda and its dialog buttons.
            final String msg = (item.VisitorSchedule != null && item.VisitorSchedule.Comments != null)? item.VisitorSchedule.Comments : "";
            final String phoneNumber = (item.ContactNumber != null)? item.ContactNumber : "";

            // Acts only on a non-null result with no error. getInt throws when ReturnCode is
            // absent, which skips notification and goes to handleException. The finally block
            // refetches in every case, and that fetch hides the loading overlay.
            HttpClientHelper.POST(URL, parms, result -> {
                try {
                    if (result != null && result.Error == null) {
                        // Throws when the response carries no ReturnCode
                        result.JSONObjectResult.getInt("ReturnCode");

                        // The flag is read again when the response arrives. Otherwise the user is
                        // offered an SMS notification, but only when there are comments to send.
                        if (AppData.getInstance().getMobileAppRegularDetailSegue()) {
                            notifyRegular(msg, phoneNumber);
                        }
                        else if (!TextUtils.isEmpty(msg)) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                            alertDialog.setTitle(getString(R.string.notify_regular));
                            alertDialog.setMessage(getString(R.string.notify_regular_by_sms));
                            alertDialog.setPositiveButton("Yes", (dialog, which) -> notifyRegular(msg, phoneNumber));
                            alertDialog.setNegativeButton(getString(R.string.no), (dialog, which) -> {});
                            alertDialog.show();
                        }

                    }
                } catch (Exception e) {
                    ExceptionHelper.handleException(getActivity(), e);
                } finally {
                    fetchRegulars();
                }
            });
        }
    }

    /**
     * Posts the schedule guid as form data. The caller's listener receives the parsed
     * OperationResult. The loading overlay shown here is hidden by the fetchRegulars the callers
     * start.
     */
    public void RegularScheduleRemove(String visitorScheduleGuid, APIHelper.OperationResultListener listener) {

        try {

            showLoading();

            // getBaseUrlWithPathString combines the base URL with the given path for each of the
            // remove and add calls.
            String URL = APIHelper.getBaseUrlWithPathString("Contacts/RemoveSchedule");

            Map<String, String> formData = new HashMap<>();
            formData.put("VisitorScheduleGuid", visitorScheduleGuid);

            apiHelper.postFormDataOperationResult(URL, formData, listener);
        }
        catch(Exception e)
        {
            ExceptionHelper.handleException(getActivity(), e);
        }
    }

    /**
     * Same as RegularScheduleRemove, but removes the whole regular by person identifier.
     */
    public void RegularRemove(String personIdentifier, APIHelper.OperationResultListener listener) {
        try {

            showLoading();

            String URL = APIHelper.getBaseUrlWithPathString("Contacts/RemoveFavorite");

            Map<String, String> formData = new HashMap<>();
            formData.put("PersonIdentifier", personIdentifier);

            apiHelper.postFormDataOperationResult(URL, formData, listener);
        }
        catch(Exception e)
        {
            ExceptionHelper.handleException(getActivity(), e);
        }

    }

    /**
     * Returns false whatever happens; the outcome reaches the caller only through the listener.
     */
    public boolean RegularsAdd(String personIdentifier, APIHelper.OperationResultListener listener) {
        try {

            showLoading();

            String URL = APIHelper.getBaseUrlWithPathString("Contacts/AddFavorite");

            Map<String, String> formData = new HashMap<>();
            formData.put("PersonIdentifier", personIdentifier);

            apiHelper.postFormDataOperationResult(URL, formData, listener);
        }
        catch(Exception e)
        {
            ExceptionHelper.handleException(getActivity(), e);
        }

        return false;
    }

    /**
     * Pressing OK clicks the cancel button through code, which closes the panel, shows the main
     * list and refetches it.
     */
    private void ShowNoRegularsPossible() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(getString(R.string.no_previous_visitors));
        alertDialogBuilder.setCancelable(true);


                alertDialogBuilder.setPositiveButton(getString(R.string.ok_string),
                        (dialog,id) -> {
                            btnRegularsPossibleListCancel.callOnClick();
                            dialog.cancel();
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }


    public void fetchRegularsPossible() {
        try {

            // Turns the spinner on and posts with no form data. A JSON array result replaces the
            // shared list's contents and gets a new adapter. Rows that fail to parse are reported
            // and skipped.
            viewRegularsPossibleListSwipeContainer.setRefreshing(true);
            String URL = APIHelper.getBaseUrlWithPathString("Contacts/PossibleFavorites");
            // The finally block below clears the spinner as soon as this call returns; the
            // response callback does not clear it itself.
            HttpClientHelper.volleyPOSTFormData(URL, null, (result) -> {

                try {

                    if (result.Error == null) {

                        if (result.JSONArrayResult != null) {
                            // The list is cleared only when an array arrives, so an error response
                            // leaves the previous rows in place.
                            AppData.getInstance().regularsPossibleList.clear();
                            for (int i = 0; i < (result.JSONArrayResult.length()); i++) {
                                try {
                                    final JSONObject record = (JSONObject) result.JSONArrayResult.get(i);
                                    final RegularPossibleArrayItem item = new RegularPossibleArrayItem();
                                    item.VisitorName = JSONHelper.getString(record, "VisitorName");
                                    item.PersonIdentifier = JSONHelper.getString(record, "PersonIdentifier");
                                    AppData.getInstance().regularsPossibleList.add(item);
                                    if (DBG_ROW) {
                                        AppData.getInstance().regularsPossibleList.add(item);
                                        AppData.getInstance().regularsPossibleList.add(item);
                                        AppData.getInstance().regularsPossibleList.add(item);
                                        AppData.getInstance().regularsPossibleList.add(item);
                                        AppData.getInstance().regularsPossibleList.add(item);
                                    }
                                } catch (Exception e) {
                                    ExceptionHelper.handleException(_activity, e);
                                }
                            }

                            // A new adapter is made on every successful fetch, so any text left in
                            // the second search box is not applied to it.
                            regularPossibleArrayItemAdapter = new RegularPossibleArrayItemAdapter(getActivity(), R.layout.regularpossible_array_item, AppData.getInstance().regularsPossibleList);
                            regularPossibleArrayItemAdapter.btnOK = btnRegularsPossibleListOk;
                            lstRegularsPossibleListEvents.setAdapter(regularPossibleArrayItemAdapter);

                            // Zero rows shows the no-previous-visitors dialog, whose OK leaves the
                            // panel.
                            if (AppData.getInstance().regularsPossibleList.size() <= 0) {
                                ShowNoRegularsPossible();
                            }
                        }
                    } else {
                        ExceptionHelper.handleException(getActivity(), result.Error);
                    }
                } catch (Exception e) {
                    ExceptionHelper.handleException(getActivity(), e);
                }
            });
        } catch (Exception e) {
            ExceptionHelper.handleException(getActivity(), e);
        } finally {
            viewRegularsPossibleListSwipeContainer.setRefreshing(false);
        }
    }

    public void fetchRegulars() {
        try {

            viewRegularsSwipeContainer.setRefreshing(true);
            // Each fetch turns delete mode off, so selections made in edit mode are cleared when
            // the list reloads.
            isDeleteMode = false;
            updateForDeleteMode();
            showLoading();
            String URL = APIHelper.getBaseUrlWithPathString("Contacts/FavoriteVisitors");
            // Response handling: hides the overlay first. An array rebuilds regularsList and its
            // adapter. An object with ReturnCode shows an error, and code 702 signs out. Anything
            // else shows the disconnected message. Connection failures get their own alert.
            HttpClientHelper.volleyPOSTFormData(URL, null, result -> {
                try {
                    hideLoading();
                    if (result.Error == null) {

                        if (result.JSONArrayResult != null) {

                            // Cleared only when an array arrives, so failed fetches keep the
                            // previous rows.
                            AppData.getInstance().regularsList.clear();
                            for (int i = 0; i < (result.JSONArrayResult.length()); i++) {
                                try {
                                    JSONObject record = (JSONObject) result.JSONArrayResult.get(i);
                                    VisitorArrayItem item = new VisitorArrayItem();
                                    item.VisitorName = JSONHelper.getString(record, "VisitorName");
                                    item.PersonIdentifier = JSONHelper.getString(record, "PersonIdentifier");
                                    item.ContactNumber = JSONHelper.getString(record, "ContactNumber");

                                    try {
                                        // isNull is true both when Schedule is absent and when it
                                        // is JSON null; in either case the row has no schedule.
                                        if (!record.isNull("Schedule")) {
                                            JSONObject schedule = record.getJSONObject("Schedule");
                                            // Only attached to the item once fully parsed
                                            VisitorSchedule visitorSchedule = new VisitorSchedule();
                                            visitorSchedule.VisitorScheduleGuid = JSONHelper.getString(schedule, "VisitorScheduleGuid");
                                            visitorSchedule.VisitorName = JSONHelper.getString(schedule, "VisitorName");
                                            visitorSchedule.StartDate = JSONHelper.getDate(schedule, "StartDate");
                                            visitorSchedule.EndDate = JSONHelper.getDate(schedule, "EndDate");
                                            // getBoolean throws when a flag is missing or not
                                            // boolean. The inner catch then reports it, and the
                                            // row is kept without a schedule.
                                            visitorSchedule.Repeat = schedule.getBoolean("Repeat");
                                            visitorSchedule.AfterHours = schedule.getBoolean("AfterHours");
                                            visitorSchedule.Monday = schedule.getBoolean("Monday");
                                            visitorSchedule.Tuesday = schedule.getBoolean("Tuesday");
                                            visitorSchedule.Wednesday = schedule.getBoolean("Wednesday");
                                            visitorSchedule.Thursday = schedule.getBoolean("Thursday");
                                            visitorSchedule.Friday = schedule.getBoolean("Friday");
                                            visitorSchedule.Saturday = schedule.getBoolean("Saturday");
                                            visitorSchedule.Sunday = schedule.getBoolean("Sunday");
                                            visitorSchedule.Comments = JSONHelper.getString(schedule, "Comments");
                                            // Splits comma-separated text without trimming: "A,B"
                                            // gives [A, B], "A, B" gives [A,  B] with a leading
                                            // space, and a missing or empty value gives an empty
                                            // list.
                                            visitorSchedule.Purposes = new ArrayList<>(Arrays.asList(TextUtils.split(schedule.optString("PurposeOfVisit", ""), ",")));
                                            visitorSchedule.Amenities = new ArrayList<>(Arrays.asList(TextUtils.split(schedule.optString("Amenities", ""), ",")));
                                            visitorSchedule.PIN = JSONHelper.getString(schedule, "PIN");
                                            visitorSchedule.VehicleRegNo = JSONHelper.getString(schedule, "VehicleRegNo");
                                            visitorSchedule.VehicleMake = JSONHelper.getString(schedule, "VehicleMake");
                                            visitorSchedule.Approved = JSONHelper.getNullableBoolean(schedule, "Approved");
                                            item.VisitorSchedule = visitorSchedule;
                                        }
                                    } catch (Exception e) {
                                        ExceptionHelper.handleException(_activity, e);
                                    }

                                    // The row is added even if its schedule failed to parse.
                                    AppData.getInstance().regularsList.add(item);

                                    if (DBG_ROW) {
                                        AppData.getInstance().regularsList.add(item);
                                        AppData.getInstance().regularsList.add(item);
                                        AppData.getInstance().regularsList.add(item);
                                        AppData.getInstance().regularsList.add(item);
                                        AppData.getInstance().regularsList.add(item);
                                    }
                                } catch (Exception e) {
                                    ExceptionHelper.handleException(_activity, e);
                                }
                            }

                            // A new adapter starts unfiltered even if the search box still holds
                            // text.
                            mVisitorAdapter = new VisitorArrayItemAdapter(getActivity(), R.layout.visitor_array_item, AppData.getInstance().regularsList);
                            lstRegularsEvents.setAdapter(mVisitorAdapter);
                        } else if (result.JSONObjectResult != null && result.JSONObjectResult.has("ReturnCode")) {
                            // Every ReturnCode response is logged and sent as a non-fatal report,
                            // whatever the code.
                            int returnCode = result.JSONObjectResult.getInt("ReturnCode");
                            String message = JSONHelper.getString(result.JSONObjectResult, "Message");
                            Crashlytics.log(Log.DEBUG, TAG, "702 > : " + message);
                            Crashlytics.logException(new Exception("702 > : " + message));
                            // Code 702 shows the server message, and its OK button signs the user
                            // out. Any other code shows a plain error alert.
                            if (returnCode == 702) {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(_activity);
                                alertDialog.setTitle(getString(R.string.error));
                                alertDialog.setMessage(message);
                                alertDialog.setPositiveButton(getString(R.string.ok_string), (dialog, which) -> {
                                    // If the fragment has been detached by the time OK is tapped,
                                    // getActivity is null and nothing happens.
                                    Optional.ofNullable(getActivity())
                                            .map(Activity::getApplication)
                                            .executeIfPresent(application -> ((AccessControlApplication)application).signOut());
                                });
                                alertDialog.show();
                            } else {
                                DialogHelper.showAlertDialog(getActivity(), getString(R.string.error), message);
                            }

                        } else {
                            // A response with neither an array nor a ReturnCode object is treated
                            // as lost connectivity.
                            DialogHelper.showInternetDisconnected(getWeakContentView());
                        }
                    } else if (result.Error instanceof UnknownHostException || result.Error instanceof HttpHostConnectException) {
                        DialogHelper.showAlertDialog(getActivity(), getString(R.string.error), getString(R.string.check_internet_connection));
                    } else {
                        ExceptionHelper.handleException(getActivity(), result.Error);
                    }
                } catch (Exception e) {
                    ExceptionHelper.handleException(getActivity(), e);
                } finally {
                    viewRegularsSwipeContainer.setRefreshing(false);
                }
            });

        } catch (Exception e) {
            ExceptionHelper.handleException(getActivity(), e);
        }

    }

    @Override
    public void refreshFeatures() {



        // Called by the host activity when feature flags change. If regulars are disabled, it
        // shows a blocking dialog.
        if (!AppData.getInstance().getMobileAppRegulars())
        {
            showRegularsDisabledAlert();
        }


    }

    private void showRegularsDisabledAlert() {
        if (isRegularsDisabledAlertShowing)
            return;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.regulars_not_activated));
        alertDialogBuilder.setMessage(getString(R.string.regulars_not_activated_message));
        // Not cancelable, so only OK dismisses it, and OK finishes the host activity.
        alertDialogBuilder.setCancelable(false);


        alertDialogBuilder.setPositiveButton(getString(R.string.ok),
                (dialog, id) -> {
                    isRegularsDisabledAlertShowing = false;
                    if (_activity != null) {
                        _activity.finish();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        // The flag is set before show, so a second call made while the dialog is open returns
        // early.
        isRegularsDisabledAlertShowing = true;
        alertDialog.show();
    }

    final void notifyRegular(String message, String phoneNo) {

            // Needs the host to be MainActivity for the cast. Type 3 opens the system share sheet
            // with the message only, type 2 sends SMS and type 1 sends WhatsApp through AppData.
            // Any other type does nothing.
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showMessageTypeActionSheet(messageType -> {
                    switch (messageType) {
                        case 3: {
                            // Set up the share intent
                            Intent sendIntent = new Intent();
                            // The share intent carries only the message text; phoneNo is not used
                            // for this type.
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            sendIntent.setType("text/plain");

                            // Share it if possible
                            if (getActivity() != null)
                                getActivity().startActivity(Intent.createChooser(sendIntent, getString(R.string.notify_regular)));
                            break;
                        }
                        case 2:
                            // Both AppData senders receive the captured activity, which may be
                            // null if the view was never created.
                            AppData.getInstance().sendTextMessage(message, phoneNo, _activity);
                            break;
                        case 1:
                            AppData.getInstance().sendWhatsApp(message, phoneNo, _activity);
                            break;

                    }
                });
            }
    }
}
