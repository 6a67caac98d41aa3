/*
 * Checks that the main screen's offline banner follows network state: Robolectric's
 * ConnectivityManager shadow clears and restores the active network, and each change is announced
 * by a CONNECTIVITY_ACTION broadcast.
 */
package com.galvanix.accesscontrol;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class OnlineOfflineTest {
    @Test
    public void startingOrLosingTheNetworkShowsOfflineAndItsReturnShowsOnline() {
        TestSupport.registeredAs(TestSupport.RESIDENT);
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(cm);
        // The shadow's default connected network info is saved so it can be restored later.
        NetworkInfo connected = cm.getActiveNetworkInfo();

        // The app starts with no network: the first status it hears is offline.
        network.setActiveNetworkInfo(null);
        MainActivity main = TestSupport.startApp();
        View offline = main.findViewById(R.id.tvOffline);
        TestSupport.waitFor(() -> offline.getVisibility() == View.VISIBLE);

        network.setActiveNetworkInfo(connected);
        // Changing the shadow alone notifies nothing; the broadcast prompts the app to read the
        // network state again.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.waitFor(() -> offline.getVisibility() == View.GONE);

        network.setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.waitFor(() -> offline.getVisibility() == View.VISIBLE);
    }
}
