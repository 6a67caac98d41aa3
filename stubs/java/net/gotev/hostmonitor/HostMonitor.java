/*
 * Stand-in for the gotev hostmonitor library (net.gotev.hostmonitor), which no registry serves.
 * Checks a host over TCP on start, on connectivity changes and on check(), and broadcasts ACTION when its status changes.
 */
package net.gotev.hostmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class HostMonitor {
    /** The action of the status broadcast (sent to this app's package only). */
    public static final String ACTION = "net.gotev.hostmonitor.STATUS_CHANGED";
    /** The HostStatus extra of the status broadcast. */
    public static final String EXTRA_STATUS = "net.gotev.hostmonitor.STATUS";

    private static final String TAG = "HostMonitor";
    private static final int TIMEOUT_MS = 3000;
    private static final Executor executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });

    private static String host;
    private static int port;
    private static HostStatus lastStatus;
    private static BroadcastReceiver connectivityReceiver;
    /** The application the connectivity receiver is registered with; a new one (e.g. each test's) registers again. */
    private static Context registeredOn;

    private HostMonitor() {
    }

    /** Monitors host:port from now on and checks it at once; the first result is always broadcast. */
    public static synchronized void start(Context context, String host, int port) {
        HostMonitor.host = host;
        HostMonitor.port = port;
        lastStatus = null;
        Context appContext = context.getApplicationContext();
        if (registeredOn != appContext) {
            registeredOn = appContext;
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    check(c);
                }
            };
            appContext.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        check(appContext);
    }

    /** Checks the monitored host off the main thread; broadcasts ACTION if the status changed. */
    public static void check(Context context) {
        final String checkHost;
        final int checkPort;
        synchronized (HostMonitor.class) {
            if (host == null) {
                Log.w(TAG, "check called before start");
                return;
            }
            checkHost = host;
            checkPort = port;
        }
        final Context appContext = context.getApplicationContext();
        executor.execute(() -> {
            ConnectionType type = getConnectionType(appContext);
            boolean reachable = type != ConnectionType.NONE && isReachable(checkHost, checkPort);
            HostStatus status;
            synchronized (HostMonitor.class) {
                if (lastStatus != null && lastStatus.isReachable() == reachable && lastStatus.getConnectionType() == type) {
                    return;
                }
                status = new HostStatus(checkHost, checkPort, lastStatus != null && lastStatus.isReachable(), reachable, type);
                lastStatus = status;
            }
            Log.i(TAG, "Host status changed: " + status);
            Intent intent = new Intent(ACTION).setPackage(appContext.getPackageName()).putExtra(EXTRA_STATUS, status);
            new Handler(Looper.getMainLooper()).post(() -> appContext.sendBroadcast(intent));
        });
    }

    private static ConnectionType getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return ConnectionType.NONE;
        return info.getType() == ConnectivityManager.TYPE_WIFI ? ConnectionType.WIFI : ConnectionType.MOBILE;
    }

    private static boolean isReachable(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            Log.d(TAG, "Host not reachable: " + host + ":" + port + " (" + e.getMessage() + ")");
            return false;
        }
    }
}
