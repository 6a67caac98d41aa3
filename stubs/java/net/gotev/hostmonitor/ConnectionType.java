/*
 * Stand-in for the gotev hostmonitor library (net.gotev.hostmonitor), which no registry serves.
 * The device's active network kind when a host status was taken.
 */
package net.gotev.hostmonitor;

public enum ConnectionType {
    NONE,
    WIFI,
    MOBILE
}
