/*
 * Reacts to host-reachability broadcasts by switching the running MainActivity between offline and
 * online. onReceive keeps the broadcast context, which onHostStatusChanged later uses to reach the
 * application and its current main activity. A connection type of NONE means offline, and any
 * other type means online.
 */
package com.galvanix.accesscontrol.config;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galvanix.accesscontrol.AccessControlApplication;
import com.galvanix.accesscontrol.MainActivity;

import net.gotev.hostmonitor.ConnectionType;
import net.gotev.hostmonitor.HostMonitorBroadcastReceiver;
import net.gotev.hostmonitor.HostStatus;

public class HostReachabilityReceiver extends HostMonitorBroadcastReceiver {

    Context context;

    @Override
    public void onReceive(Context context, Intent intent){
        // This must be set before super.onReceive, which hands the status on to
        // onHostStatusChanged.
        this.context = context;
        super.onReceive(context, intent);
    }

    @Override
    public void onHostStatusChanged(HostStatus hostStatus) {
        try {
            if (hostStatus.getConnectionType() == ConnectionType.NONE) {
                MainActivity activity = ((AccessControlApplication) context.getApplicationContext()).getMainActivity();
                // If the application has no main activity, the status change is dropped.
                if (activity!=null){
                    activity.setOffline();
                }
            }else {
                MainActivity activity = ((AccessControlApplication) context.getApplicationContext()).getMainActivity();
                if (activity!=null){
                    activity.setOnline();
                }
            }
        } catch (Exception ex) {
            // Status updates are best-effort; a failure is logged and the state left as it was.
            Log.e("HostReachability", "Could not apply the host status.", ex);
        }
    }
}
