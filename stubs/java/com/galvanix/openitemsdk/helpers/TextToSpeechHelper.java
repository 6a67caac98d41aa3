// Stand-in for the maker's SDK (not served): TextToSpeechHelper, written from the app's calls.
package com.galvanix.openitemsdk.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

public class TextToSpeechHelper {
    private static final String TAG = "TextToSpeechHelper";

    private static TextToSpeech textToSpeech;

    /** Starts the engine in the device's language; onSuccess or onFailure runs once it has started. */
    public static void create(Context context, final Runnable onSuccess, final Runnable onFailure) {
        close();
        textToSpeech = new TextToSpeech(context.getApplicationContext(), status -> {
            boolean ok = status == TextToSpeech.SUCCESS && textToSpeech != null;
            if (ok) {
                int result = textToSpeech.setLanguage(Locale.getDefault());
                ok = result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
            }
            Log.d(TAG, "Text to speech started: " + ok);
            if (ok) {
                onSuccess.run();
            } else {
                onFailure.run();
            }
        });
    }

    public static void close() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
    }

    /** Asks the engine to check its voice data; the result comes back with requestCode. */
    public static void startTtsCheckIntent(Activity activity, int requestCode) {
        try {
            activity.startActivityForResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No text to speech engine to check", e);
        }
    }
}
