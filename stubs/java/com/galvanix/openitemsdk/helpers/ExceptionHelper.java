// Stand-in for the maker's SDK (not served anywhere), written from the app's calls.
package com.galvanix.openitemsdk.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;

/** Logs an error and, when a live screen is given, shows it in an alert. */
public class ExceptionHelper {
    private static final String TAG = "ExceptionHelper";

    public static void handleException(Context context, Throwable throwable) {
        show(context, null, throwable);
    }

    public static void handleException(WeakReference<Context> context, Throwable throwable) {
        show(context == null ? null : context.get(), null, throwable);
    }

    public static void handleException(WeakReference<Context> context, String message, Throwable throwable) {
        show(context == null ? null : context.get(), message, throwable);
    }

    public static void handleExceptionSilent(Context context, Throwable throwable) {
        Log.w(TAG, "Handled silently", throwable);
    }

    private static void show(Context context, String message, Throwable throwable) {
        String text = message != null ? message
                : throwable == null ? "Unknown error"
                : throwable.getMessage() != null ? throwable.getMessage() : throwable.toString();
        Log.e(TAG, text, throwable);

        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            Runnable alert = () -> DialogHelper.showAlertDialog(context, "Error", text);
            if (Looper.myLooper() == Looper.getMainLooper()) alert.run();
            else new Handler(Looper.getMainLooper()).post(alert);
        }
    }
}
