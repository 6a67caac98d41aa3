/*
 * Builds the WebView in code instead of inflating a layout and enables JavaScript on it. Link taps
 * are routed through OpenItemWebViewClient.
 */
package com.galvanix.accesscontrol.controls.web;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the page given in the TARGET_URL extra in a WebView. Back goes back through the pages
 * first, then closes the screen.
 */
public class WebActivity extends AppCompatActivity {

    private static final String TAG = "WebActivity";
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Without a WebViewClient, link taps would be handed to the system. With this one, http(s)
        // pages stay here and other schemes go to other apps.
        webView.setWebViewClient(new OpenItemWebViewClient());
        setContentView(webView);

        String url = getIntent().getStringExtra("TARGET_URL");
        // A missing or empty extra closes the screen before anything loads.
        if (url == null || url.isEmpty()) {
            Log.e(TAG, "No TARGET_URL given.");
            finish();
            return;
        }
        Log.d(TAG, "Loading " + url);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
