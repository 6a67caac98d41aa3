// Stand-in for the maker's SDK (not served anywhere), written from the app's calls.
package com.wyobi.openitemcore.lib.utils;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarHelper {

    public static void showExceptionSnackbar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }
}
