/*
 * Stand-in for the gotev hostmonitor library (net.gotev.hostmonitor), which no registry serves.
 * One reachability result of the monitored host, sent in HostMonitor's broadcast.
 */
package net.gotev.hostmonitor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only the reachability and the connection type can be read back here, while the library's
 * HostStatus also has getters for the host, the port and whether the host was reachable before.
 */
public class HostStatus implements Parcelable {
    private final String host;
    private final int port;
    private final boolean previousReachable;
    private final boolean reachable;
    private final ConnectionType connectionType;

    public HostStatus(String host, int port, boolean previousReachable, boolean reachable, ConnectionType connectionType) {
        this.host = host;
        this.port = port;
        this.previousReachable = previousReachable;
        this.reachable = reachable;
        this.connectionType = connectionType;
    }

    public boolean isReachable() {
        return reachable;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    @Override
    public String toString() {
        return host + ":" + port + " reachable=" + reachable + " (was " + previousReachable + "), connection=" + connectionType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(host);
        dest.writeInt(port);
        dest.writeInt(previousReachable ? 1 : 0);
        dest.writeInt(reachable ? 1 : 0);
        dest.writeString(connectionType.name());
    }

    public static final Creator<HostStatus> CREATOR = new Creator<HostStatus>() {
        @Override
        public HostStatus createFromParcel(Parcel in) {
            return new HostStatus(in.readString(), in.readInt(), in.readInt() == 1, in.readInt() == 1,
                    ConnectionType.valueOf(in.readString()));
        }

        @Override
        public HostStatus[] newArray(int size) {
            return new HostStatus[size];
        }
    };
}
