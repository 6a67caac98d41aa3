// Stand-in for the maker's SDK (not served anywhere), written from the app's calls.
package com.galvanix.openitemsdk.helpers.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.galvanix.openitemsdk.OpenItemSDK;

import java.util.ArrayList;
import java.util.List;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/** Hands the delegate the last known location at once, then one fresh fix from GPS or the network. */
public class LocationResult {
    private static final String TAG = "LocationResult";

    public interface LocationResultDelegate {
        void gotLocation(Location location);
    }

    /** False when no location can be had: no permission, or no enabled provider. */
    public boolean getLocation(LocationResultDelegate delegate) {
        Context context = OpenItemSDK.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED;
        boolean coarse = fine || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED;
        if (manager == null || !coarse) return false;

        List<String> providers = new ArrayList<>();
        if (fine && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) providers.add(LocationManager.GPS_PROVIDER);
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) providers.add(LocationManager.NETWORK_PROVIDER);
        if (providers.isEmpty()) return false;

        try {
            Location lastKnown = null;
            for (String provider : providers) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) lastKnown = location;
            }
            if (lastKnown != null) delegate.gotLocation(lastKnown);

            LocationListener listener = new LocationListener() {
                private boolean done;

                @Override
                public void onLocationChanged(Location location) {
                    if (done) return;
                    done = true;
                    manager.removeUpdates(this);
                    delegate.gotLocation(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            for (String provider : providers) {
                manager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
            }
            return true;
        } catch (SecurityException e) {
            Log.e(TAG, "Location permission withdrawn", e);
            return false;
        }
    }
}
