/*
 * Runs the one-time-code step of device registration: the user types the code sent by SMS for the
 * phone number passed in from registration, and the device is enrolled with the server. Typing
 * five digits, pressing Enter or tapping Next each call enrollDevice, which posts the code and, on
 * success, stores the returned contact details in AppData and finishes with RESULT_OK. A
 * self-reposting runnable shows how long ago the code was sent. The activity is also the location
 * delegate, so a fix can be shown on screen and later used to suggest an estate name for a support
 * email. The support button looks up clients near the last known location, lets the user pick one,
 * and opens an email draft.
 */
package com.galvanix.accesscontrol.controls.registration;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.galvanix.accesscontrol.AccessControlApplication;
import com.galvanix.accesscontrol.MainActivity;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.DialogHelper;
import com.galvanix.openitemsdk.helpers.ExceptionHelper;
import com.galvanix.openitemsdk.helpers.JSONHelper;
import com.galvanix.openitemsdk.helpers.PermissionHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;
import com.galvanix.openitemsdk.helpers.http.HttpResponseResult;
import com.galvanix.openitemsdk.helpers.location.LocationResult;

import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.philio.pinentry.PinEntryView;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

/**
 * Verification screen after registration
 */
public class VerificationActivity extends AppCompatActivity
    implements LocationResult.LocationResultDelegate {

  // region Fields
  private final static String TAG = "VerificationActivity";
  // endregion Fields

  // region Attributes
  private Context _context;
  /**
   * Kept as a field so anonymous listeners and lambdas can pass the activity where a bare this
   * would mean the inner class.
   */
  private Activity _activity = this;
  private Button btnNext;
  private Button btnEmailSupport;
  private PinEntryView etOTP;
  /**
   * Holds the most recent progress dialog. enrollDevice and sendMailWithComplexName each replace
   * it, and their callbacks dismiss whatever it holds when the response arrives.
   */
  private ProgressDialog dialog;
  private TextView tvPhoneNumber;
  private TextView tvSMSTimer;
  private TextView tvLocation;
  private TextView tvVersion;
  // endregion Attributes

  /**
   * Initialise the activity
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.verification_activity);
    _context = this;
    AccessControlApplication app = (AccessControlApplication) _activity.getApplication();

    tvPhoneNumber = findViewById(R.id.tv_phone_number);
    tvSMSTimer = findViewById(R.id.tv_sms_timer);
    etOTP = findViewById(R.id.et_otp);
    btnNext = findViewById(R.id.btn_action_bar_next);
    tvLocation = findViewById(R.id.tv_location);
    tvVersion = findViewById(R.id.tv_version);
    btnEmailSupport = findViewById(R.id.button_support);

    // Next stays disabled until at least one digit has been typed. The TextWatcher below toggles
    // it from then on.
    btnNext.setEnabled(false);

    // The version label is cosmetic, so a lookup failure is only logged and the screen still
    // opens.
    try {
      PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      String versionName = pInfo.versionName;
      tvVersion.setText(getResources().getString(R.string.version) + ": " + versionName);
    } catch (Exception ex) {
      Log.e(TAG, "Could not set version number.", ex);
    }

    Intent intent = getIntent();
    // A missing extra becomes an empty string, so later formatting and the enrol request never see
    // null.
    phoneNumberRegistration = intent.getStringExtra("PHONE_NUMBER_REGISTRATION");
    if (phoneNumberRegistration == null) {
      Log.e(TAG, "No phone number sent from registration.");
      phoneNumberRegistration = "";
    }

    tvPhoneNumber.setText(phoneNumberRegistration);

    btnNext.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        Crashlytics.log(Log.DEBUG, TAG, "Next clicked.");
        DialogHelper.showLongToast(_activity, getResources().getString(R.string.next_pressed_string));

        enrollDevice();
      }
    });

    btnEmailSupport.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        Crashlytics.log(Log.DEBUG, TAG, "Email Support clicked.");
        sendMailWithComplexName();
      }
    });

    int maxLength = 5;
    InputFilter[] filters = new InputFilter[1];
    filters[0] = new InputFilter.LengthFilter(maxLength);

    // Only afterTextChanged does work. It runs after every edit, including deletions, so the
    // button state always follows the current length.
    etOTP.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {

      }

      @Override
      public void afterTextChanged(Editable s)
      {
        if (s.length() > 0) {
          btnNext.setEnabled(true);

          // Five digits is treated as a complete code. Clearing focus and waiting 500 ms before
          // enrolling lets the last digit render and closes the input first.
          if (s.length() == 5) {
            etOTP.clearFocus();
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
              @Override
              public void run()
              {
                enrollDevice();
              }
            }, 500);
          }
        } else {
          btnNext.setEnabled(false);
        }
      }
    });

    etOTP.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down half of Enter is handled, so one press enrolls once. Returning true
        // consumes the event, and other keys fall through to the view.
        if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
          DialogHelper.showLongToast(_activity, getResources().getString(R.string.next_pressed_string));
          enrollDevice();
          return true;
        }
        return false;
      }
    });

    // Starts the "sent ago" timer almost at once. After this first post, the runnable reschedules
    // itself on tvSMSTimer every second.
    otpSentHandler.postDelayed(otpSentRunnable, 1);
  }

  // region Location

  /**
   * Gets the main activity (if it exists)
   */
  private MainActivity getMainActivity() {
    // Can return null when the main screen no longer exists, so callers that use the result check
    // it first.
    return ((AccessControlApplication) this.getApplication()).getMainActivity();
  }

  /**
   * Show a notifcation if the location services has been disabled
   */
  private void showLocationActivateNotification() {
    MainActivity mainActivity = getMainActivity();

    if (mainActivity != null) {
      mainActivity.showLocationActivateNotification();
    }
  }

  /**
   * Locaton service
   */
  @Override
  public void onStart()
  {
    super.onStart();

    // Location is only started when the SDK has a context and the permission helper reports fine
    // location as granted. Otherwise the location text is left as it is.
    Context context = OpenItemSDK.getContext();

    if (context != null) {
      if (PermissionHelper.isPermissionGrantedAndRequest(context, this,
          Manifest.permission.ACCESS_FINE_LOCATION)) {
        startLocationService();
      }
    }
  }
  // endregion Location

  @Override
  public void onResume() {
    super.onResume();

    // Set screen name.
    Crashlytics.log(Log.INFO, TAG, "Setting screen name: " + TAG);
  }

  // region Email Support

  /**
   * Sent the support email
   */
  private void sendSupportEmail() {
    sendSupportEmail("");
  }

  /**
   * An empty or null estate name falls back to the client name, and a null client name becomes "".
   * The template receives the phone number, the estate name and two empty strings, in that order.
   */
  private void sendSupportEmail(String estateName) {
    String clientName = AppData.getInstance().getClientName();

    if (clientName == null) {
      clientName = "";
    }

    if (StringHelper.isNullOrEmpty(estateName)) {
      estateName = clientName;
    }

    // The registration-request string is concatenated into the format string, so only the leading
    // %s is filled, here with the app name.
    sendSupportEmail(String.format("%s - " + getResources().getString(R.string.registration_request), getResources().getString(R.string.app_name)),
        String.format(getResources().getString(R.string.email_support_template),
        phoneNumberRegistration,
        estateName, "", ""));
  }

  final void sendSupportEmail(String subject, String message) {
    String[] recipients = {"support@helpdesk.example"};
    // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email. The recipient,
    // subject and body go in as extras.
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
        "mailto","support@helpdesk.example", null));

    intent.putExtra(Intent.EXTRA_EMAIL, recipients);
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, message);
    startActivity(Intent.createChooser(intent, "Send e-mail..."));
  }

  // endregion Email Support

  /**
   * Activate the member
   */
  public void enrollDevice() {
    // Every call sets a fresh registration hash, derived from the number as returned by
    // OpenItemData.getDigits9, in AppData before the request is sent.
    OpenItemData.getInstance().setIsInBackground(false);
    String thisPhoneNumber = OpenItemData.getDigits9(phoneNumberRegistration);
    String uniqueID = AccessControlApplication.generateRegistrationHash(thisPhoneNumber);

    AppData.getInstance().setRegistrationHash(uniqueID);

    // Check for WhatsApp support.
    try {
      if (!StringHelper.isNullOrEmpty(AppData.getInstance().getWhatsAppNumber()) &&
          getMainActivity().isNumberInContacts(AppData.getInstance().getWhatsAppNumber()) &&
          AccessControlApplication.isAppInstalled("com.whatsapp")) {
      }
    } catch (Exception ex) {
      Log.e(TAG, "Could not check for Whatsapp support.", ex);
      Crashlytics.logException(ex);
    }

    dialog = new ProgressDialog(this);
    dialog.setMessage(getResources().getString(R.string.verify_otp));
    dialog.show();

    String url = APIHelper.getBaseUrlWithPathString("/Contacts/Enroll");

    Map<String, String> params = new HashMap<>();
    params.put("otp", etOTP.getText().toString());
    params.put("ContactNumber", phoneNumberRegistration);
    // The device is identified by the ANDROID_ID secure setting, sent as DeviceToken together with
    // the typed code and the registration number.
    params.put("DeviceToken", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

    HttpClientHelper.volleyPOSTFormData(url, params, response -> {
      try {
        OpenItemData.getInstance().setIsInBackground(false);

        // The progress dialog is dismissed first, so it closes on every outcome that reaches this
        // point.
        if (dialog.isShowing()) {
          dialog.dismiss();
        }

        // A transport error or a body that is not a JSON object ends the attempt here. No AppData
        // changes are made and the typed code is kept.
        if (response.Error != null || response.JSONObjectResult == null) {
          // An unresolved host or a refused connection gets a plain check-your-connection alert.
          // Any other failure goes to ExceptionHelper, wrapping the raw response text when no
          // exception object exists.
          if (response.Error instanceof UnknownHostException || response.Error instanceof HttpHostConnectException) {
            DialogHelper.showAlertDialog(_activity,
                getResources().getString(R.string.error),
                getResources().getString(R.string.check_internet_connection));
          } else {
            if (response.Error == null) {
              ExceptionHelper.handleException(_activity, new Exception(response.StringResult));
            } else {
              ExceptionHelper.handleException(_activity, response.Error);
            }
          }

          return;
        } else {
          JSONObject jsonResult = response.JSONObjectResult;

          try {
            UUID contactId = JSONHelper.getUUID(jsonResult, "ContactGuid");

            // No contact ID means the registration was unsuccessful.
            if (contactId == null) {
              // Without a contact GUID, ReturnCode decides the reply. 200 shows the server message
              // under an OK title, 702 offers a support email, and any other code shows an error,
              // clears the code entry and logs to Crashlytics.
              int returnCode = jsonResult.getInt("ReturnCode");

              final String message = JSONHelper.getString(jsonResult, "Message");

              if (returnCode == 200) {
                DialogHelper.showAlertDialog(_activity, getResources().getString(R.string.btnOkText), message);
              } else {
                if (returnCode == 702) {
                  Crashlytics.log(Log.DEBUG, TAG, "Enrolment > " + returnCode + ": " + message);
                  Crashlytics.logException(new Exception("Enrolment > " + returnCode + ": " + message));

                  AlertDialog.Builder alertDialog = new AlertDialog.Builder(_activity);
                  alertDialog.setTitle(getResources().getString(R.string.error));
                  alertDialog.setMessage(message);
                  alertDialog.setPositiveButton(getResources().getString(R.string.email_support_heading),
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                          // The server message is appended to the subject. For example, an app
                          // name "Access" and a message "Not found" give "Access - <registration
                          // request text>- Not found".
                          String subject = String.format("%s - " + getResources().getString(R.string.registration_request) + "- %s",
                              getResources().getString(R.string.app_name), message);
                          String messageBody = String.format(getResources().getString(R.string.email_support_template),
                              phoneNumberRegistration, AppData.getInstance().getClientName(), "", "");

                          sendSupportEmail(subject, messageBody);
                        }
                      });

                  alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                      // Any exception from dismissing is swallowed so that cancelling can never
                      // crash the screen.
                      try {
                        dialog.dismiss();
                      }
                      catch(Exception ex) {
                        // Do nothing.
                      }
                    }
                  });

                  alertDialog.show();
                } else {
                  DialogHelper.showAlertDialog(_activity, getResources().getString(R.string.error), message);
                  etOTP.clearText();
                  Crashlytics.log(Log.DEBUG, TAG, "Enrolment > " + returnCode + ": " + message);
                  Crashlytics.logException(new Exception("Enrolment > " + returnCode + ": " + message));
                }
              }

              return;
            } else {
              // The fields are stored in order; a missing field is stored as "". The beep needs the
              // main screen, which may be gone by now.
              try {
                if (getMainActivity() != null)
                  getMainActivity().playValidBeep();

                AppData.getInstance().setMemberNumber(phoneNumberRegistration);
                AppData.getInstance().setContactDetails(jsonResult);
                // Stored as CustomerID and PrincipalName joined by a space. For example, "C12" and
                // "Smith" give "C12 Smith", and both missing give a single space.
                AppData.getInstance().setCustomerID(
                  MessageFormat.format("{0} {1}",
                    jsonResult.optString("CustomerID"),
                    jsonResult.optString("PrincipalName")));

                // The bare ID is written only if none is stored yet, while CustomerIDDefault below
                // is overwritten on every successful enrolment.
                if (StringHelper.isNullOrEmpty(AppData.getInstance().getCustomerIDOnly())) {
                  AppData.getInstance().setCustomerIDOnly(jsonResult.optString("CustomerID"));
                }

                AppData.getInstance().setCustomerIDDefault(jsonResult.optString("CustomerID"));
                AppData.getInstance().setMemberName(jsonResult.optString("ContactName"));
                AppData.getInstance().setCustomerAddress(jsonResult.optString("CustomerAddress"));
                // If any setter before this throws, the catch below only logs it: the remaining
                // fields stay unset and the success dialog is still shown.
                AppData.getInstance().setIsRegistered(true);

                // Save Location.
                String memberLocation = jsonResult.optString("Location");

                AppData.getInstance().setMemberLocation(memberLocation);

                String principalTelNo = jsonResult.optString("PrincipalTelNo");

                AppData.getInstance().setPrincipalPanicNr(principalTelNo);

                String clientConfigKey = jsonResult.optString("ClientConfigKey");

                AppData.getInstance().setClientConfigKey(clientConfigKey);

                // Save PossibleNotificationTags and UserNotificationTags.
                String possibleNotificationTags = jsonResult.optString("PossibleNotificationTags");

                AppData.getInstance().setPossibleNotificationTags(possibleNotificationTags);

                String userNotificationTags = jsonResult.optString("Tags");

                AppData.getInstance().setUserNotificationTags(userNotificationTags);
              } catch (Exception ex) {
                Log.e(TAG, "There was an error loading user details after registration.", ex);
              }

              try {
                AccessControlApplication.setCrashlyticsUserKeys();

                // This local dialog shadows the progress-dialog field, which still refers to the
                // already dismissed progress dialog.
                AlertDialog dialog = new AlertDialog.Builder(_activity).create();
                dialog.setTitle(getResources().getString(R.string.registered_string));
                dialog.setMessage(getResources().getString(R.string.device_linked_message));
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    Intent returnIntent = new Intent();
                    // Finishing with RESULT_OK is what tells the caller that enrolment succeeded.
                    // Dismissing the dialog any other way leaves the activity open.
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                  }
                });
                dialog.show();
              } catch (Exception ex) {
                ExceptionHelper.handleException(_activity, ex);
              }
            }
          } catch (Exception ex) {
            // Errors while reading the JSON, such as a missing ReturnCode, are shown through
            // ExceptionHelper, and the typed code stays on screen.
            ExceptionHelper.handleException(_activity, ex);
          }
        }
      } catch (Exception ex) {
        ExceptionHelper.handleException(_activity, ex);
      }
    });
  }

  /**
   * Try to get the estate name based off location coordinates
   */
  private void sendMailWithComplexName() {
      // When the configuration says GPS should not pick the estate, the client name is used
      // directly and no network call is made.
      if (AppData.getInstance().shouldNotUseGPSToDetermineEstate()) {
          // Don't need the complex, just use the client name instead.
          sendSupportEmail(AppData.getInstance().getClientName());
      } else {
          Location location = OpenItemSDK.getInstance().getLocation();

          // Without a stored location, the generic email is sent at once. With one, the
          // location-based client lookup runs behind a loading dialog.
          if (location == null) {
              sendSupportEmail();
          } else {

              dialog = new ProgressDialog(this);
              dialog.setMessage(getResources().getString(R.string.loading));
              dialog.show();

              String url = MessageFormat.format("{0}API/GetClientsBasedOnLocation?Latitude={1}&Longitude={2}", getString(R.string.licBaseFlavourUrl), location.getLatitude(), location.getLongitude());

              HttpClientHelper.GET(url, result -> {
                  try {
                      if (dialog.isShowing()) {
                          dialog.dismiss();
                      }

                      if (result.Error == null) {
                          // A null or empty array sends the generic support email. A non-empty
                          // array goes to estate selection.
                          if (result.JSONArrayResult == null || result.JSONArrayResult.length() == 0) {
                              sendSupportEmail();
                          } else {
                              filterEstates(result);
                          }
                      } else {
                          // Every failure, including connection errors, ends in the generic
                          // support email, so the user always gets a draft.
                          if (result.Error instanceof UnknownHostException || result.Error instanceof HttpHostConnectException) {
                              sendSupportEmail();
                          } else {
                              sendSupportEmail();
                          }
                      }
                  } catch (Exception ex) {
                      ExceptionHelper.handleException(_activity, ex);
                  }
              });
          }
      }
  }

    /**
     * Filter estates
     */
    private void filterEstates(HttpResponseResult response) {
        ArrayAdapter<String> estateNameArray = new ArrayAdapter<>(
                this,
                android.R.layout.select_dialog_singlechoice);
        ArrayAdapter<String> nearbyEstateNameArray = new ArrayAdapter<>(
                this,
                android.R.layout.select_dialog_singlechoice);

        // Each entry adds its ClientContract.ClientName to the nearby list if IsNearbyClient is
        // set and to the at-client list if IsAtClient is set, so one client can appear in both. A
        // malformed entry is reported and the loop goes on with the next one.
        for (int i = 0; i < response.JSONArrayResult.length(); i++) {
            try {
                JSONObject estateJson = (JSONObject) response.JSONArrayResult.get(i);
                JSONObject estateJsonDetails = (JSONObject)estateJson.get("ClientContract");

                boolean isNearbyClient = JSONHelper.getBoolean(estateJson, "IsNearbyClient");

                if (isNearbyClient) {
                    nearbyEstateNameArray.add(estateJsonDetails.getString("ClientName"));
                }

                boolean isAtClient = JSONHelper.getBoolean(estateJson, "IsAtClient");

                if (isAtClient) {
                    estateNameArray.add(estateJsonDetails.getString("ClientName"));
                }
            } catch (Exception ex) {
                ExceptionHelper.handleException(_activity, ex);
            }
        }

        // At-client names win over nearby ones. For example, two nearby entries and one at-client
        // entry produce a picker that shows only the at-client name.
        if (estateNameArray.getCount() > 0) {
            // Estate in right location.
            selectComplex(estateNameArray);
        } else if (nearbyEstateNameArray.getCount() > 0) {
            // Estates are nearby.
            selectComplex(nearbyEstateNameArray);
        } else {
            sendSupportEmail();
        }
    }

  private void selectComplex(ArrayAdapter<String> estateNameArray) {
    AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
    builderSingle.setTitle(getResources().getString(R.string.select_estate));

    // "None of the above" closes the picker and sends the email with the client-name fallback
    // instead of an estate.
    builderSingle.setNegativeButton(getResources().getString(R.string.none_of_the_above_message), (dialog, which) -> {
      dialog.dismiss();
      sendSupportEmail();
    });

    // The tapped row's text becomes the estate name in the email body.
    builderSingle.setAdapter(estateNameArray, (dialog, which) -> {
      String estateName = estateNameArray.getItem(which);

      sendSupportEmail(estateName);
    });

    builderSingle.show();
  }

  // region Location

  private InputFilter numberFilter = new InputFilter() {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
      // Returning "" drops the whole inserted chunk if any character in it is not a digit, and
      // returning null keeps the input as typed.
      for (int i = start; i < end; i++) {
        if (source != null && !Character.isDigit(source.charAt(i)))
          return "";
      }
      return null;
    }
  };

  /**
   * Get the LocationService running
   */
  protected void startLocationService() {
    LocationResult locationResult = new LocationResult();

    // This activity is the delegate, so fixes arrive in gotLocation. A false return means no
    // provider could start, and the user is pointed to the location settings.
    if (!locationResult.getLocation(this)) {
      setLocationTextWithLink();
      showLocationActivateNotification();
    }
  }

  protected Location getLocation() {
    return AccessControlApplication.getLocation();
  }

  @Override
  public void gotLocation(final Location location) {
    // A null fix is ignored. A real one is stored in both the SDK and the application, so
    // sendMailWithComplexName can read it later.
    if (location != null) {
      try {
        OpenItemSDK.setLocation(location);

        AccessControlApplication.setLocation(location);

        Crashlytics.log(Log.DEBUG, TAG, "Received location update > " + "lat: " + location.getLatitude() + " lon:" + location.getLongitude() + " accuracy: " + location.getAccuracy());

        // The label update is posted with runOnUiThread because views may only be changed on the
        // main thread.
        runOnUiThread(() -> setLocationText(location.getLatitude() + ", " + location.getLongitude()));
      } catch (Exception ex) {
        Crashlytics.logException(ex);
      }
    }
  }

  private void setLocationText(String locationText) {
    if (tvLocation != null) {
      tvLocation.setText(locationText);
    }
  }

  private void setLocationTextWithLink() {
    if (tvLocation != null) {
      String locationNotFound = getResources().getString(R.string.location_not_found);

      SpannableString link = new SpannableString(locationNotFound);

      // The clickable part starts where the link text appears inside the not-found message, so
      // that text must occur in it.
      int start = locationNotFound.indexOf(getResources().getString(R.string.location_link));

      ClickableSpan clickableSpan = new ClickableSpan()
      {
        @Override
        public void onClick(View view)
        {
          // Tapping the link opens the system location settings. The underline is turned off
          // below, and the highlight is set transparent.
          Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
          startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds)
        {
          super.updateDrawState(ds);
          ds.setUnderlineText(false);
        }
      };

      link.setSpan(clickableSpan, start, locationNotFound.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      tvLocation.setText(link);
      tvLocation.setMovementMethod(LinkMovementMethod.getInstance());
      tvLocation.setHighlightColor(Color.TRANSPARENT);
    }
  }

  /**
   * Set once in onCreate. It is sent as ContactNumber, stored as the member number on success and
   * included in every support email.
   */
  String phoneNumberRegistration;

  Handler otpSentHandler = new Handler();
  Runnable otpSentRunnable = new Runnable() {
    public void run() {
      // Elapsed time is whole seconds since AppData recorded the send. A negative value is clamped
      // to zero, so a send time later than the clock shows 0:00.
      long startTime = AppData.getInstance().getVerificationOTPSentSeconds();
      long nowSeconds = System.currentTimeMillis() / 1000L;
      long timeSpent = nowSeconds - startTime;

      if (timeSpent < 0) {
        timeSpent = 0;
      }

      // For example, 125 seconds gives 2 minutes and 5 seconds for the sent-ago text.
      long minutes = timeSpent / 60;
      long seconds = timeSpent % 60;

      tvSMSTimer.setText(String.format(getResources().getString(R.string.sentago_string), minutes, seconds));
      // The next tick is queued on the TextView itself, and onDestroy removes the runnable from
      // that same queue.
      tvSMSTimer.postDelayed(this, 1000);
    }
  };

  @Override
  protected void onDestroy() {
    tvSMSTimer.removeCallbacks(otpSentRunnable);
    super.onDestroy();
  }
  // endregion Location
}
