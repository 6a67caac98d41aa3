/*
 * Shows the app's information link from AppData either inside a WebView or, when the link points
 * to a PDF, as an "Open" button that downloads the file. onCreateView sets up the WebView and a
 * client that sends phone, mail, downloadable and calendar links to other apps or helpers instead
 * of loading them. onStart then picks between the PDF path and loading the page. A progress bar
 * shows while the WebView loads a page and is hidden when it finishes. On the PDF path, the first
 * start with download permission also downloads the file once per fragment instance.
 */
package com.galvanix.accesscontrol.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.joanzapata.iconify.widget.IconTextView;
import com.galvanix.accesscontrol.AccessControlApplication;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.controls.web.OpenItemWebViewClient;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.DownloadHelper;
import com.galvanix.openitemsdk.helpers.Logger;
import com.galvanix.openitemsdk.helpers.PermissionHelper;
import com.galvanix.openitemsdk.workitemlist.VoiceClearanceActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;

public class InformationFragment extends Fragment {

    private static final String TAG = "InformationFragment";

    private View _view;
    private Context context;

    private WebView webview;
    /**
     * Set once onStart has started the automatic PDF download, so later starts do not download
     * again; it stays false while permission is missing, so the next start tries again.
     */
    private boolean isAlreadySeen = false;
    private ProgressBar loading;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container the base fragment's view is used; without one there is nothing to set up.
        if (container == null) {
            // Currently in a layout without a container, so no reason to create our view.
            _view = super.onCreateView(inflater, container, savedInstanceState);
            if (_view == null)
                return null;
        } else {
            _view = inflater.inflate(R.layout.information, container, false);
        }

        AccessControlApplication app = (AccessControlApplication) this.getActivity().getApplication();

        context = this.getContext();

        loading = _view.findViewById(R.id.progress_loading);

        webview = _view.findViewById(R.id.webview);

        // A scale of 1 percent is the smallest zoom; together with overview mode and a wide
        // viewport below, the page opens zoomed out to fit the screen width.
        webview.setInitialScale(1);

        WebSettings webSettings = webview.getSettings();

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webSettings.setLoadWithOverviewMode(true);

        webSettings.setUseWideViewPort(true);

        // Mixed-content modes exist only from API 21; compatibility mode lets an HTTPS page load
        // some HTTP content such as images.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webSettings.setJavaScriptEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Returning true tells the WebView the link was handled here and must not be loaded;
        // returning false lets the WebView load it itself.
        webview.setWebViewClient(new OpenItemWebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Logger.d(TAG, "Processing webview url click: " + url);
                Intent phoneIntent;

                try {

                    // Phone links open VoiceClearanceActivity with the custom call action when the
                    // user is a guard or SIP is enabled; otherwise the system dialer opens with
                    // the number filled in.
                    if (url.startsWith("tel:"))
                    {

                        if (AppData.getInstance().isGuard())
                        {
                            phoneIntent = new Intent(getContext(), VoiceClearanceActivity.class);
                            phoneIntent.setAction("com.galvanix.openitemsdk.ACTION_CALL");
                            phoneIntent.setData(Uri.parse(url));
                            startActivity(phoneIntent);
                        }
                        else if (AppData.getInstance().isSIPEnabled())
                        {
                            phoneIntent = new Intent(getContext(), VoiceClearanceActivity.class);
                            phoneIntent.setAction("com.galvanix.openitemsdk.ACTION_CALL");
                            phoneIntent.setData(Uri.parse(url));
                            startActivity(phoneIntent);
                        }
                        else
                        {
                            // Launch the Phone app's dialer with a phone
                            // number to dial a call.
                            phoneIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(phoneIntent);
                        }

                        return true;
                    }
                    else if (url.startsWith("mailto:"))
                    {
                        Intent mailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(mailIntent);
                        return true;
                    }
                    else if (DownloadHelper.isDownloadSupported(url))
                    {
                        // Downloadable links never load in the WebView. With permission the file
                        // is saved under a name guessed from the URL; without it nothing more
                        // happens here.
                        if (DownloadHelper.checkDownloadPermission(getContext(), getActivity()))
                        {
                            // use default filename
                            DownloadHelper.downloadFileFromURL(getContext(), url, URLUtil.guessFileName(url, null, null));
                        }
                        return true;
                    }
                    else if (url.contains("createevent"))
                    {
                        // Both calendar checks must pass; if either fails, the branch falls
                        // through to return false and the WebView loads the URL. The event starts
                        // now and ends one hour later (60 * 60 * 1000 = 3,600,000 ms), and its
                        // title comes from the title query parameter, e.g.
                        // ...createevent?title=Visit gives "Visit".
                        if ((PermissionHelper.isPermissionGrantedAndRequest(getContext(), InformationFragment.this, Manifest.permission.READ_CALENDAR)) &&
                                (PermissionHelper.isPermissionGrantedAndRequest(getContext(), InformationFragment.this, Manifest.permission.WRITE_CALENDAR)))
                        {
                            Calendar beginTime = Calendar.getInstance();

                            Intent intent = new Intent(Intent.ACTION_EDIT);
                            intent.setType("vnd.android.cursor.item/event");
                            intent.putExtra("allDay", false);
                            intent.putExtra("beginTime", beginTime.getTimeInMillis());
                            intent.putExtra("endTime", beginTime.getTimeInMillis() + 60 * 60 * 1000);
                            intent.putExtra("title", Uri.parse(url).getQueryParameter("title"));
                            startActivity(intent);

                            return true;
                        }
                    }
                    else
                    {
                        // Any other link loads in the WebView, so the spinner is shown here and
                        // hidden again in onPageFinished.
                        loading.setVisibility(View.VISIBLE);
                    }
                }
                catch (Exception ex) {
                    // A failure in any branch is logged and the method returns false, so the
                    // WebView loads the URL.
                    Logger.e(TAG, "shouldOverrideUrlLoading", ex, true);
                }

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                Crashlytics.log(Log.DEBUG, TAG,"Finished loading URL: " + url);
                loading.setVisibility(View.GONE);
            }
        });

        return _view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        Crashlytics.log(Log.INFO, TAG, "Setting screen name: " + TAG);
        Crashlytics.setString("CurrentSelectedTab", TAG);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        String url = APIHelper.appendDefaultParameters(AppData.getInstance().getMobileAppInformationLink());

        // A link with ".pdf" anywhere in it is treated as a file, not a page. The WebView never
        // loads, so the spinner is hidden, and updateViewPDF sets up the Open button.
        if (!TextUtils.isEmpty(url) && url.contains(".pdf"))
        {
            loading.setVisibility(View.GONE);

            updateViewPDF(url);

            if (!isAlreadySeen)
            {
                if (DownloadHelper.checkDownloadPermission(getContext(), getActivity()))
                {
                    // try and open the PDF
                    DownloadHelper.downloadFileFromURL(getContext(), url, fileNameFromURL(url));

                    isAlreadySeen = true;
                }
            }
        }
        else if (webview != null && !TextUtils.isEmpty(url))
        {
            // An empty link leaves the WebView blank.
            webview.loadUrl(url);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        try {
            // Show the snackbar on the activity's content view
            View view = this.getActivity().findViewById(android.R.id.content);
            // Only request code 176 with its first permission granted shows the snackbar; denials
            // and other codes show nothing.
            if (requestCode == 176 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                String msg = getString(R.string.may_download_files);

                if (view != null) {
                    Snackbar.make(view, msg, Snackbar.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception ex) {
            Logger.e(TAG, "onRequestPermissionsResult", ex);
        }
    }

    /**
     * Builds the button title from the file name and turns known extensions into Iconify icon
     * markup. For example, "Report.pdf" becomes "Open Report {fa-file-pdf-o}" and "map.jpg"
     * becomes "Open map {fa-file-picture-o}"; other names keep their extension. Each tap downloads
     * the same URL under the same name if permission is granted. Errors are only logged.
     */
    private void updateViewPDF(final String url)
    {
        try {
            // Show a button to open the linked file
            String title = null;
            final String fileName;
            IconTextView tv = _view.findViewById(R.id.tv_view_file);
            // The literal text "null" counts as a missing link and hides the button.
            if (url != null && !url.equals("null") && !url.isEmpty()) {
                fileName = fileNameFromURL(url);

                if (fileName.endsWith(".pdf")) {
                    title = fileName.replace(".pdf", " {fa-file-pdf-o}");
                } else {
                    title = fileName;
                }

                if (title.endsWith(".png")) {
                    title = title.replace(".png", " {fa-file-picture-o}");
                }

                if (title.endsWith(".jpg")) {
                    title = title.replace(".jpg", " {fa-file-picture-o}");
                }

                tv.setVisibility(View.VISIBLE);
                tv.setText("Open " + title);

                tv.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        if (DownloadHelper.checkDownloadPermission(getContext(), getActivity()))
                        {
                            // try and open the PDF
                            DownloadHelper.downloadFileFromURL(getContext(), url, fileName);
                        }
                    }
                });
            } else {
                tv.setVisibility(View.GONE);
            }
        }
        catch(Exception ex)
        {
            Crashlytics.log(Log.WARN, TAG,"Could not update view PDF button. " + ex.getMessage());
        }
    }


    /**
     * Takes the text after the last "=" when the URL has one, otherwise after the last "/", then
     * URL-decodes it as UTF-8. For example, ...?file=Site%20Plan.pdf gives "Site Plan.pdf".
     */
    static String fileNameFromURL(String url)
    {
        String fileName = url;

        if (url.contains("="))
        {
            fileName = url.split("=")[url.split("=").length - 1];
        }
        else
        {
            // String.split drops trailing empty parts, so a URL ending in "/" yields the segment
            // before it, e.g. ".../docs/" gives "docs".
            fileName = url.split("/")[url.split("/").length - 1];
        }

        // file name might be encoded
        try {
            // The decoder already turns "+" into a space, so the replace below only affects plus
            // signs that came from %2B: "A%2BB.pdf" decodes to "A+B.pdf" and ends as "A B.pdf".
            fileName = URLDecoder.decode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Log.e(TAG, "Could not decode file URL.", ex);
        }

        // replace plus signs with spaces
        fileName = fileName.replace("+", " ");

        return fileName;
    }
}
