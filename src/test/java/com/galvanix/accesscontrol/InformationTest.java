/*
 * Robolectric tests of the Information tab, reached from app start for a registered number,
 * checking how the estate's MobileAppInformationLink is presented. A web page link is loaded into
 * the WebView and the file button stays hidden; a PDF link, for the 'hillcrest' number, shows an
 * Open button and queues one DownloadManager request. tel: and createevent links are intercepted
 * by the WebView's client and turned into dialer and calendar intents. informationTab registers
 * the number, starts the app and sets main, which the tests then use for system services and
 * started activities.
 */
package com.galvanix.accesscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.galvanix.accesscontrol.config.AppData;
import com.google.android.material.tabs.TabLayout;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import standin.server.EstateServer;

@RunWith(RobolectricTestRunner.class)
public class InformationTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own TestSupport.server().
     */
    private final EstateServer server = TestSupport.server();
    private MainActivity main;

    @Test
    public void pageLinkIsLoadedInTheWebView() throws Exception {
        View info = informationTab(TestSupport.RESIDENT);

        WebView web = info.findViewById(R.id.webview);
        assertEquals(server.settings("oakridge").getString("MobileAppInformationLink"), shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, info.findViewById(R.id.tv_view_file).getVisibility());
    }

    @Test
    public void pdfLinkShowsAnOpenButtonAndEnqueuesTheDownload() throws Exception {
        // This number belongs to the 'hillcrest' estate, whose link is a PDF.
        View info = informationTab("0761112222");

        IconTextView open = info.findViewById(R.id.tv_view_file);
        assertEquals(View.VISIBLE, open.getVisibility());
        // The label is 'Open', the file name without '.pdf', and the Font Awesome PDF glyph.
        assertEquals("Open hillcrest-rules " + FontAwesomeIcons.fa_file_pdf_o.character(), open.getText().toString());

        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(1, downloads.getRequestCount());
        assertEquals(server.settings("hillcrest").getString("MobileAppInformationLink"), shadowOf(request).getUri().toString());
        assertEquals("hillcrest-rules.pdf", shadowOf(request).getTitle());
    }

    @Test
    public void telLinkStartsTheDiallerAndAnEventLinkTheCalendar() {
        View info = informationTab(TestSupport.RESIDENT);

        WebView web = info.findViewById(R.id.webview);
        // A true return means the WebView does not load the tel: URL itself; the client starts an
        // ACTION_VIEW intent instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:0110000911"));

        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:0110000911", dial.getDataString());

        // The page's "Add the AGM to your calendar" link, with calendar access granted.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // A link to info/createevent under the app's base URL becomes an ACTION_EDIT intent whose
        // title extra comes from the title query parameter.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, AppData.getInstance().getBaseUrl() + "info/createevent?title=AGM"));
        Intent event = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("AGM", event.getStringExtra("title"));
    }

    /** The app from its start, on the Information tab the estate's settings give. */
    private View informationTab(String number) {
        TestSupport.registeredAs(number);
        main = TestSupport.startApp();
        TabLayout tabs = main.findViewById(R.id.tabs);
        String title = main.getString(R.string.main_tab_information);
        // Until the estate's settings arrive, the tabs may be missing or different, so this waits
        // until the second-to-last tab has the Information title and then selects that position.
        TestSupport.waitFor(() -> tabs.getTabCount() > 0 && title.equals(String.valueOf(tabs.getTabAt(tabs.getTabCount() - 2).getText())));
        tabs.getTabAt(tabs.getTabCount() - 2).select();
        TestSupport.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.tab_content).getView();
    }
}
