/*
 * Handles Firebase Cloud Messaging tokens and turns each incoming message into a system
 * notification. A new token is stored with an "fcm_" prefix, the topic list is subscribed, and a
 * preference flag records whether these steps succeeded. Each message is reduced to a body, guid,
 * title and sound name, and sendNotification then builds a notification that opens MainActivity,
 * picks a sound, registers the channel on Android O and later, posts it, and shows an in-app
 * dialog while the app is visible. Every failure is logged instead of being thrown.
 */
package com.galvanix.accesscontrol.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galvanix.accesscontrol.AccessControlApplication;
import com.galvanix.accesscontrol.MainActivity;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.helpers.DialogHelper;
import com.galvanix.openitemsdk.helpers.Logger;
import com.galvanix.openitemsdk.helpers.StringHelper;

import java.util.Map;
import java.util.Random;

public class PushNotificationService extends FirebaseMessagingService {

  private static final String TAG = "PushNotificationService";
  private static final String FCM_TAG = "FcmService";
  private static final String[] FCM_TOPICS = { "global" };
  /**
   * All messages share this one channel id.
   */
  private static final String CHANNEL_ID = "openitem";

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    savePushToken(this, token);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    super.onMessageReceived(message);
    messageReceived(message);
  }

  public static void savePushToken(Context context, String token) {

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    try {

      // Locking on the interned constant makes concurrent token saves run one at a time.
      synchronized (FCM_TAG) {

        Logger.i(FCM_TAG, "FCM Registration Token: " + token);

        AppData.getInstance().setPushToken("fcm_" + token);
        // subscribeToTopic completes asynchronously, so a subscription that fails later never
        // reaches the catch below and never clears the flag.
        subscribeTopics();

        // remember that the token has been handled
        sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
      }

    } catch (Exception e) {
      Logger.d(FCM_TAG, "Failed to complete token refresh", e);

      // mark the token as not handled
      sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
    }
  }

  private static void subscribeTopics() {

    for (String topic : FCM_TOPICS) {
      FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

  }

  public static void messageReceived(RemoteMessage remoteMessage) {

    try {

      Map<String, String> data = remoteMessage.getData();
      String from = remoteMessage.getFrom();
      // data-only messages carry no notification payload
      RemoteMessage.Notification notification = remoteMessage.getNotification();
      // Each field is looked up in the data map, with the next argument passed as the fallback;
      // message and title fall back to the notification payload when there is one.
      String message = StringHelper.getMapValueWithKeyNotNullOrEmpty(data, "message",
          notification != null ? notification.getBody() : null);
      // The guid prefers ContactMessageGuid, then contact_message_guid, then the FCM message id.
      String guid = StringHelper.getMapValueWithKeyNotNullOrEmpty(data, "ContactMessageGuid",
          StringHelper.getMapValueWithKeyNotNullOrEmpty(data, "contact_message_guid", remoteMessage.getMessageId()));
      String title = StringHelper.getMapValueWithKeyNotNullOrEmpty(data, "title",
          notification != null ? notification.getTitle() : null);
      // The sound prefers "sound", then "soundname", then the sound named in the notification
      // payload.
      String soundName = StringHelper.getMapValueWithKeyNotNullOrEmpty(data, "sound",
          StringHelper.getMapValueWithKeyNotNullOrEmpty(data, "soundname",
              notification != null ? notification.getSound() : null));

      Logger.d(TAG, "From: " + from);
      Logger.d(TAG, "Message: " + message);

      sendNotification(message, guid, title, soundName);

    } catch (Exception e) {
      Logger.e(TAG, "messageReceived", e, true);
    }

  }

  private static void sendNotification(String messageBody, String guid, String title, String soundName) {
    try {

      // This returns without notifying only when the device is both unregistered and has no member
      // number; either one alone is enough to continue.
      if (!OpenItemData.getInstance().getIsRegistered() &&
          StringHelper.isNullOrEmpty(OpenItemData.getInstance().getMemberNumber()))
        return;

      Intent intent = new Intent(OpenItemSDK.getContext(), MainActivity.class);

      // Extras are added only when non-empty, so MainActivity sees a missing extra instead of an
      // empty string.
      if (guid != null && !guid.isEmpty())
        intent.putExtra("MESSAGE_GUID_EXTRA", guid);
      if (!TextUtils.isEmpty(messageBody))
        intent.putExtra("MESSAGE_BODY_EXTRA", messageBody);
      if (!TextUtils.isEmpty(title))
        intent.putExtra("MESSAGE_TITLE_EXTRA", title);
      intent.putExtra("REQUEST_CODE", 810); // reqCode
      // If MainActivity is already in the task, the activities above it are cleared and it
      // receives this intent.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      // The title defaults to the application label and is replaced by a non-empty message title;
      // the same text also names the Android O channel.
      String channelTitle = OpenItemSDK.getContext().getString(OpenItemSDK.getContext().getApplicationInfo().labelRes);
      if (title != null && !title.isEmpty())
        channelTitle = title;

      // A random request code from 1 to 9999 keeps the PendingIntents of different messages apart,
      // since PendingIntent matching ignores extras; FLAG_ONE_SHOT lets each one fire only once.
      int requestCode = new Random().nextInt(9999) + 1;
      int flags = PendingIntent.FLAG_ONE_SHOT;
      PendingIntent pendingIntent = PendingIntent.getActivity(
          OpenItemSDK.getContext(), requestCode, intent, flags);

      NotificationCompat.Builder notificationBuilder;
      notificationBuilder = new NotificationCompat.Builder(OpenItemSDK.getContext(), CHANNEL_ID);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
      }

      notificationBuilder
          .setContentTitle(channelTitle)
          .setContentText(messageBody)
          .setAutoCancel(true)
          .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
          .setPriority(NotificationCompat.PRIORITY_DEFAULT)
          .setContentIntent(pendingIntent);

      Bitmap icon = BitmapFactory.decodeResource(OpenItemSDK.getContext().getResources(),
          R.drawable.ic_notification);
      notificationBuilder.setLargeIcon(icon);

      // setup notification sound and vibration
      int defaults = Notification.DEFAULT_ALL; // notification sound, vibration, and LED

      notificationBuilder.setDefaults(defaults);
      // setDefaults replaces the earlier value instead of combining with it, so the builder ends
      // with vibration and lights only, and sound comes from setSound below or, on Android O and
      // later, from the channel.
      notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

      Uri soundUri = null;

      // if time critical message, turn up the volume
      // and use the app's alarm sound
      if (title != null && !title.isEmpty() && title.toLowerCase().contains("panic")) {

        // A title containing "panic" in any case, e.g. "PANIC at gate", raises the notification
        // stream to its maximum volume and switches to the bundled visitor_long sound. The volume
        // stays raised after the notification, and any failure restores DEFAULT_ALL.
        try {
          AudioManager audioManager = (AudioManager) OpenItemSDK.getContext()
              .getSystemService(Context.AUDIO_SERVICE);
          audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager
              .getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), AudioManager.FLAG_SHOW_UI);

          soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + OpenItemSDK.getContext().getPackageName() + "/raw/visitor_long");
          notificationBuilder.setSound(soundUri);
          notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        } catch (Exception e) {
          Logger.e(TAG, "Could not play panic sound.", e, true);
          notificationBuilder.setDefaults(defaults);
        }
      }

      // A null soundUri here means the panic path was skipped or failed before the URI was built,
      // so the message's own sound name is tried.
      if (soundUri == null) {
        if (soundName != null && !soundName.isEmpty()) {

          try {

            // if the sound file exists, set it on the notification,
            // otherwise play it through the main activity

            if (soundName.equalsIgnoreCase("visitor_long")
                || soundName.equalsIgnoreCase("visitor_long.wav")) {
              // Only the visitor_long names lose their extension; e.g. "Visitor_Long.wav" becomes
              // "Visitor_Long".
              soundName = soundName.replace(".wav", "");
            }

            soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + OpenItemSDK.getContext().getPackageName() + "/raw/" + soundName);

            // getIdentifier returns 0 when no raw resource has that name, and in that case the
            // sound is handed to the main activity to play instead of being attached to the
            // notification.
            if (OpenItemSDK.getContext().getResources().getIdentifier(soundName, "raw", OpenItemSDK.getContext().getPackageName()) != 0) {
              notificationBuilder.setSound(soundUri);
            } else {
              getMainActivity().playSound(soundName);
            }

          } catch (Exception e) {
            // Any exception while choosing the sound lands here and restores the full default
            // sound, vibration and lights.
            Logger.e(TAG, "Could not parse notification sound URI.", e, true);
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);

            getAccessControlApplication();
          }
        }
      }

      NotificationManager notificationManager =
          (NotificationManager) OpenItemSDK.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

      // From Android O on, the channel rather than the builder decides the sound and importance.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

        Uri defaultSoundUri;

        // This repeats the extension stripping above for visitor_long only; any other name goes
        // into the URI exactly as received.
        if (soundName != null && (soundName.equalsIgnoreCase("visitor_long")
            || soundName.equalsIgnoreCase("visitor_long.wav"))) {
          String sound = soundName.replace(".wav", "");
          defaultSoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
              OpenItemSDK.getContext().getPackageName() + "/raw/" + sound);
        } else {
          defaultSoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
              OpenItemSDK.getContext().getPackageName() + "/raw/" + soundName);
        }

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build();

        // Creating a channel whose id already exists only updates its name and description, so the
        // importance and sound set here take effect only the first time the channel is created.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelTitle, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(messageBody);
        channel.enableLights(true);
        channel.enableVibration(true);
        // With no sound name, setSound is not called and the channel keeps its default sound.
        if (soundName != null) {
          channel.setSound(defaultSoundUri, audioAttributes);
        }

        if (notificationManager != null) {
          // Register the channel with the system
          notificationManager.createNotificationChannel(channel);
        }
      }

      // The id is the body's hash, so a repeated body replaces the earlier notification instead of
      // adding a new one; a null body posts nothing, though the dialog below may still appear.
      if (notificationManager != null && messageBody != null) {
        notificationManager.notify(messageBody.hashCode(),
            notificationBuilder.build());
      }

      // This has its own try so a dialog failure is logged separately and cannot affect the
      // notification already posted.
      try {

        // show pop up dialog while the app is visible
        if (AccessControlApplication.getIsVisible()) {

          // get main
          MainActivity mainActivity = getMainActivity();
          if (mainActivity == null) {

            // With no main activity available, a plain alert is shown on the SDK context instead.
            DialogHelper.showAlertDialog(
                OpenItemSDK.getContext(), title, messageBody, (dialog, which) -> {
                  // nothing to do
                });

          } else {

            // show dialog on the UI thread
            mainActivity.runOnUiThread(() -> {
              // This is posted to the UI thread because FirebaseMessagingService delivers messages
              // on a background thread.
              mainActivity.showNotificationAlert(guid, title, messageBody);
            });
          }
        }
      } catch (Exception e) {
        Logger.e(TAG, "sendNotification::showAlertDialog", e, true);
      }
    } catch (Exception e) {
      Logger.e(TAG, "sendNotification", e, true);
    }
  }

  /**
   * Casts the application context, so getAppContext must return the AccessControlApplication
   * instance.
   */
  private static AccessControlApplication getAccessControlApplication() {
    return (AccessControlApplication) AccessControlApplication.getAppContext();
  }

  private static MainActivity getMainActivity() {
    return getAccessControlApplication().getMainActivity();
  }
}
