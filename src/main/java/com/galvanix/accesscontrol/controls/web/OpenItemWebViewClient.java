package com.galvanix.accesscontrol.controls.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app's WebView client: http(s) pages load in the WebView, and any other link (tel:, mailto:,
 * sms:, ...) is handed to the app that handles it.
 */
public class OpenItemWebViewClient extends WebViewClient {

    private static final String TAG = "OpenItemWebViewClient";

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app can open " + url, e);
        }
        return true;
    }
}
