/*
 * Stand-in for the gotev hostmonitor library (net.gotev.hostmonitor), which no registry serves.
 * Receives HostMonitor's broadcast and hands its HostStatus to onHostStatusChanged.
 */
package net.gotev.hostmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class HostMonitorBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        HostStatus status = intent == null ? null : intent.getParcelableExtra(HostMonitor.EXTRA_STATUS);
        if (status == null) return;
        onHostStatusChanged(status);
    }

    public abstract void onHostStatusChanged(HostStatus hostStatus);
}
