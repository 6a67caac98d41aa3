/*
 * Lists the member's remotes, adds one by scanning a barcode, deletes one in edit mode, and pulses
 * a remote on the server when its row is tapped. The remotes live in AppData as one string of
 * "description|image|code" entries joined by commas. loadRemotesList parses that string into
 * _items and rebuilds the adapter. Every add or delete rewrites the string and posts it through
 * saveRemotes, whose callback returns to the list and reloads it. Adding runs showAddDevice,
 * scanBarcode, the ZXing scanner, then onActivityResult, where the user picks a description before
 * addRemote stores the entry.
 */
package com.galvanix.accesscontrol.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.controls.remote.RemoteArrayItem;
import com.galvanix.accesscontrol.controls.remote.RemoteArrayItemAdapter;
import com.galvanix.openitemsdk.controls.SwipeRefreshLayout;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.DialogHelper;
import com.galvanix.openitemsdk.helpers.ExceptionHelper;
import com.galvanix.openitemsdk.helpers.Logger;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.UIHelper;
import com.galvanix.openitemsdk.helpers.communication.IDisplayItem;
import com.galvanix.openitemsdk.helpers.communication.RealmHelper;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;
import com.galvanix.openitemsdk.helpers.http.HttpResponseResult;

import org.json.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class RemoteFragment extends Fragment {

    private static final String TAG = "RemoteFragment";

    @BindString(R.string.Network_Result_Error_Title)
    String errorTitle;
    @BindString(R.string.Network_Result_Error_Message)
    String errorMsg;

    private View _view;
    private Context _context;
    /**
     * Lookup group whose items supply descriptions for a scanned remote; C_Specify is the item id
     * that prompts the user to type one instead.
     */
    private static String C_Remote_Categories_GroupName = "Remote Categories";
    private static String C_Specify = "Specify";

    @BindView(R.id.loading) View loading;

    @BindView(R.id.viewRemoteButtons)
    LinearLayout viewRemoteButtons;
    @BindView(R.id.viewRemoteList)
    LinearLayout viewRemoteList;

    @BindView(R.id.btnRemoteAddEvent)
    Button btnRemoteAddEvent;
    @BindView(R.id.btnRemoteCancel)
    Button btnRemoteCancel;
    @BindView(R.id.btnRemoteEditEvent)
    Button btnRemoteEditEvent;

    @BindView(R.id.viewRemoteSwipeContainer)
    SwipeRefreshLayout viewRemoteSwipeContainer;

    @BindView(R.id.lstRemoteEvents)
    ListView lstRemoteEvents;

    FragmentActivity activity;
    /**
     * Rows parsed from AppData's remotes string on each loadRemotesList. Adapter and click
     * positions index into it, and deleteRemote edits it before writing it back.
     */
    private ArrayList<RemoteArrayItem> _items;
    private Unbinder unbinder;
    /**
     * Handed to the adapter when the list is built, so a change shows only after loadRemotesList
     * runs again.
     */
    private boolean editing = false;

    @BindView(R.id.info_container)
    View btnRemoteWhatIsThisForText;

    @BindView(R.id.add_container)
    View btnRemoteAddEventRow;

    /**
     * Last tapped row, kept so pulseBarcode's callback can clear its highlight when the request
     * returns.
     */
    private View rowView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset so that a failed inflate returns null and loadRemotesList, which checks _view,
        // does nothing.
        _view = null;

        if( container == null) {
            // Currently in a layout without a container, so no reason to create our view.
            _view = super.onCreateView(inflater, container, savedInstanceState);
            if (_view == null)
                return null;
        } else {
            try {
                _view = inflater.inflate(R.layout.remote, container, false);
            }
            catch(OutOfMemoryError ex)
            {
                // On out-of-memory the error is reported, a garbage collection is requested, and
                // null is returned, so no bound view is touched.
                Crashlytics.log(Log.ERROR, TAG, "Could not inflate view.");
                Crashlytics.logException(ex);

                System.gc();

                return _view;
            }
        }

        // Binding fills the @BindView and @BindString fields, so it must come before every
        // listener below; onDestroyView releases it.
        unbinder = ButterKnife.bind(this, _view);

        activity = this.getActivity();
        _context = activity;

        viewRemoteSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stops at once; a refresh only rebuilds the list from AppData's
                // remotes string.
                viewRemoteSwipeContainer.setRefreshing(false);

                loadRemotesList();
            }
        });

        viewRemoteButtons.setVisibility(View.GONE);
        viewRemoteList.setVisibility(View.VISIBLE);

        lstRemoteEvents.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Pull-to-refresh is enabled only when the first row is shown and its top is not
                // scrolled above the list, so a downward drag mid-list scrolls instead. An empty
                // list counts as at the top.
                int topRowVerticalPosition = (view == null || view.getChildCount() == 0) ? 0 : view.getChildAt(0).getTop();

                viewRemoteSwipeContainer.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        btnRemoteCancel.setOnClickListener(v -> {
            hideAddDevice();
        });

        btnRemoteAddEventRow.setOnClickListener(v -> {
            showAddDevice();
        });

        btnRemoteAddEvent.setOnClickListener(v -> {
            showAddDevice();
        });

        btnRemoteEditEvent.setOnClickListener(v -> {
            // The list is rebuilt after toggling because the adapter reads the editing flag only
            // when it is created.
            toggleEditDevices();
            loadRemotesList();
        });

        btnRemoteWhatIsThisForText.setOnClickListener(v -> {
            showDialogWhatIsThisFor();
        });

        // Read-only mode hides the add controls and the info row; tapping a row to pulse it and
        // the edit button stay.
        if (AppData.getInstance().getMobileAppRemoteReadOnly()) {
            btnRemoteAddEvent.setVisibility(View.GONE);
            btnRemoteAddEventRow.setVisibility(View.GONE);
            btnRemoteWhatIsThisForText.setVisibility(View.GONE);
            btnRemoteAddEvent.setVisibility(View.GONE);
        }

        return _view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list is first filled here, once onCreateView has bound the views.
        loadRemotesList();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // scanBarcode showed a progress dialog before the scanner started, so it is hidden for
        // every result, scan or not.
        hideLoading();

        // parseActivityResult gives null for results that did not come from the scanner, which go
        // to the base class. Null contents means the scan ended without a barcode.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() == null) {
                Logger.d(TAG, "No barcode found.");
                DialogHelper.showLongToast(getActivity(), getString(R.string.no_barcode_found));
            } else {
                final String contents = result.getContents();
                Logger.d(TAG, "Scanned: " + contents);

                // Only codes starting with "@" are accepted. The user picks a description from the
                // lookup group; the "Specify" item opens a text prompt instead of using the item's
                // id.
                if (contents.startsWith("@")) {
                    final ArrayList list = RealmHelper.findLookupItemsByGroupName(RemoteFragment.C_Remote_Categories_GroupName);

                    DialogHelper.showListDialogOfDisplayItem(getString(R.string.choose_description), list, android.R.layout.simple_list_item_1, _view.getContext(),
                            (dialog, which, rowView) -> {

                                if (C_Specify.equalsIgnoreCase(((IDisplayItem) list.get(which))._id())) {

                                    final EditText edittext = new EditText(getActivity());

                                    new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.specify_description))
                                            .setView(edittext)
                                            .setPositiveButton(getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // The list's separators (comma and bar) become spaces, so the
                                                    // typed text stays one entry; it is saved even if empty.
                                                    String name = edittext.getText().toString().replace(',', ' ').replace('|', ' ');
                                                    addRemote(name, contents);
                                                }
                                            })
                                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Cancelling the typed description drops the scanned
                                                    // code and returns to the list.
                                                    hideAddDevice();
                                                    loadRemotesList();
                                                }
                                            }).show();

                                } else {
                                    // For a listed description, the item's id itself is stored as
                                    // the remote's description.
                                    addRemote(((IDisplayItem) list.get(which))._id(), contents);
                                }
                            }
                    );
                } else {
                    DialogHelper.showAlertDialog(getContext(), getString(R.string.barcode_not_supported) + contents);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Posts the member number and the whole remotes string from AppData to Contacts/UpdateRemotes/
     * under the base URL. The callback returns to the list and reloads it from AppData before
     * checking the result, so the local change shows whatever the response. Exceptions go to
     * ExceptionHelper.
     */
    private void saveRemotes() {
        String url = MessageFormat.format("{0}Contacts/UpdateRemotes/", AppData.getInstance().getBaseUrl());

        Map<String, Object> model = new HashMap<>();
        model.put("ContactNumber", AppData.getInstance().getMemberNumber());
        model.put("Remotes", AppData.getInstance().getRemotes());

        HttpClientHelper.POST(url, model, (HttpResponseResult result) -> {
            try {
                hideAddDevice();
                loadRemotesList();

                if (result != null && result.Error == null) {
                    JSONObject json = result.JSONObjectResult;

                    int returnCode = json.getInt("ReturnCode");
                }
            } catch (Exception ex) {
                ExceptionHelper.handleException(getContext(), ex);
            }
        });
    }

    final void addRemote(String description, String code) {
        String imageURL = "hand-gesture.png";

        // add remote to remote list of current client
        String remote = MessageFormat.format("{0}|{1}|{2}", description, imageURL, code);

        String currentRemotes = AppData.getInstance().getRemotes();

        if (!StringHelper.isNullOrEmpty(currentRemotes)) {
            currentRemotes += ",";
        }

        currentRemotes += remote;

        AppData.getInstance().setRemotes(currentRemotes);

        saveRemotes();
    }

    /**
     * Does nothing when no view was created. Otherwise each call builds a fresh adapter from the
     * parsed remotes and the current editing flag. The adapter's delete callback passes the row
     * position to deleteRemote; a row tap highlights the row and pulses its code.
     */
    final void loadRemotesList() {
        if (_view == null)
            return;

        _items = RemoteArrayItem.getParseRemotes(AppData.getInstance().getRemotes());

        // Create the adapter to convert the array to views
        RemoteArrayItemAdapter adapter = new RemoteArrayItemAdapter(getActivity(), R.layout.remote_array_item, _items, editing,
                (parent, rowView, position, id) -> deleteRemote(position));

        // Attach the adapter to a ListView
        lstRemoteEvents.setAdapter(adapter);

        lstRemoteEvents.setOnItemClickListener((parent, rowView, position, id) -> {
            this.rowView = rowView;
            UIHelper.setSelectedBackground(this.rowView);
            pulseBarcode(_items.get(position).Code);
        });
    }

    private void deleteRemote(final int position) {
        // After confirmation, the row is removed by position, the list is written back to AppData
        // and saved, and edit mode is toggled. The list shown again comes from saveRemotes'
        // callback.
        new AlertDialog.Builder(getContext()).setTitle(getString(R.string.dialog_delete_title)).setMessage(String.format(this.getString(R.string.dialog_delete_message), _items.get(position).Name))
                .setNegativeButton(getString(R.string.cancel), null).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                _items.remove(position);
                AppData.getInstance().setRemotes(RemoteArrayItem.toString(_items));
                saveRemotes();

                toggleEditDevices();
            }
        }).show();
    }

    /**
     * Swaps the list for the add-device buttons and starts the scan; hideAddDevice swaps them
     * back.
     */
    private void showAddDevice() {
        if (viewRemoteList.getVisibility() == View.VISIBLE) {
            viewRemoteList.setVisibility(View.GONE);
        }

        if (viewRemoteButtons.getVisibility() == View.GONE) {
            viewRemoteButtons.setVisibility(View.VISIBLE);
        }

        scanBarcode();
    }

    final void hideAddDevice() {
        if (viewRemoteList.getVisibility() == View.GONE) {
            viewRemoteList.setVisibility(View.VISIBLE);
        }

        if (viewRemoteButtons.getVisibility() == View.VISIBLE) {
            viewRemoteButtons.setVisibility(View.GONE);
        }
    }

    /**
     * Flips edit mode and updates the edit button's label to match; the list shows the new mode
     * only after its next rebuild.
     */
    private void toggleEditDevices() {
        if (editing) {
            btnRemoteEditEvent.setText(getString(R.string.btnRemoteEditEventText));
            editing = false;
        } else {
            btnRemoteEditEvent.setText(getString(R.string.btnRemoteCancelEventText));
            editing = true;
        }
    }

    private void showDialogWhatIsThisFor()
    {
        // The dialog cannot be closed by the back key or an outside tap, so it closes only through
        // its buttons.
        AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
        alert.setCancelable(false);
        alert.setTitle(getString(R.string.home_automation));
        alert.setMessage(getString(R.string.allow_automate_home));
        alert.setButton(getString(R.string.learn_more), (dialog, which) -> {
        });
        alert.setButton2(getString(R.string.cancel), (dialog, which) -> {
            alert.dismiss();
        });
        alert.show();
    }

    protected void showLoading() {
        DialogHelper.showProgressDialog(getContext(), "Updating...");
    }

    protected void hideLoading() {
        DialogHelper.hideProgressDialog();
    }

    private void pulseBarcode(String barcode) {
        // Sends a GET to Cases/PulseBarcode with the member number, the URL-encoded code and a
        // random UUID, which makes each request URL distinct. A progress dialog shows until the
        // callback, which deselects the tapped row; success needs a JSON ReturnCode of 200.
        Logger.d(TAG, String.format(Locale.ENGLISH, "pulseBarcode: barcode=%s", barcode));

        String url = APIHelper.appendDefaultParameters(
                MessageFormat.format("{0}Cases/PulseBarcode?membershipNumber={1}&Barcode={2}&random={3}", AppData.getInstance().getBaseUrl(), AppData.getInstance().getMemberNumber(),
                        StringHelper.UTF8URLEncode(barcode), UUID.randomUUID()));

        showLoading();

        HttpClientHelper.GET(url, (HttpResponseResult result) -> {
            try {
                if(rowView != null)
                    UIHelper.setDeselectedBackground(rowView);

                // IMPORTANT: Be certain to hide the loading indicators once the task completes...
                hideLoading();

                if (result != null && result.Error == null) {
                    JSONObject json = result.JSONObjectResult;

                    // A missing body or ReturnCode counts as -1 and is reported as an error. The
                    // server's Message is shown when present, otherwise the default error text.
                    int returnCode = -1;
                    if (json != null)
                        returnCode = json.optInt("ReturnCode", -1);

                    // Check for errors...
                    if (returnCode != 200) {
                        String message = errorMsg;

                        if (json != null)
                            message = json.optString("Message", errorMsg);

                        DialogHelper.showAlertDialog(getActivity(), errorTitle, message);
                    }
                } else if (result == null) {
                    // No result at all gets a generic service error; a transport error goes to
                    // ExceptionHelper.
                    DialogHelper.showAlertDialog(getActivity(), errorTitle, getString(R.string.service_request_error_message));
                } else if (result.Error != null) {
                    ExceptionHelper.handleException(getActivity(), result.Error);
                }
            } catch (Exception ex) {
                ExceptionHelper.handleException(getActivity(), ex);
            }
        });
    }

    private void scanBarcode() {

        // With camera permission, a progress dialog is shown and the ZXing scan starts from this
        // fragment, so its result returns to onActivityResult here. If the scan fails to start,
        // the dialog is hidden again.
        if( ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            try {
                // Display the progress...
                showLoading();

                IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);

                integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                integrator.setPrompt(getString(R.string.scan_barcode));
                integrator.setBeepEnabled(true);
                integrator.setBarcodeImageEnabled(false);
                integrator.initiateScan();
            } catch (Exception ex) {
                Logger.e(TAG, "scanBarcode", ex, true);
                hideLoading();
            }

        } else {
            // Without camera permission, an indefinite snackbar asks first. Its OK button requests
            // the permission through the activity with request code 176, so the result goes to the
            // activity, and this path does not start a scan.
            Snackbar.make(_view, getString(R.string.permission_camera), Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.ok_string), view -> {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 176);
            }).show();
        }
     }
}
