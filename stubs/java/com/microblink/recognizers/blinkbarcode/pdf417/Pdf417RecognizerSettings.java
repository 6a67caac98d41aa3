/*
 * Stand-in for the Microblink PDF417 scanner SDK (com.microblink), which runs only under its vendor's licence key.
 * The PDF417 recognizer's options.
 */
package com.microblink.recognizers.blinkbarcode.pdf417;

import android.os.Parcel;

import com.microblink.recognizers.settings.RecognizerSettings;

/**
 * In this stub the three flags are only stored and parcelled and steer no scanning, unlike
 * Microblink's SDK, where they tune how its PDF417 recognizer reads barcodes.
 */
public class Pdf417RecognizerSettings extends RecognizerSettings {
    private boolean inverseScanning;
    private boolean uncertainScanning;
    private boolean nullQuietZoneAllowed;

    public Pdf417RecognizerSettings() {
    }

    public void setInverseScanning(boolean inverseScanning) {
        this.inverseScanning = inverseScanning;
    }

    public void setUncertainScanning(boolean uncertainScanning) {
        this.uncertainScanning = uncertainScanning;
    }

    public void setNullQuietZoneAllowed(boolean nullQuietZoneAllowed) {
        this.nullQuietZoneAllowed = nullQuietZoneAllowed;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(inverseScanning ? 1 : 0);
        dest.writeInt(uncertainScanning ? 1 : 0);
        dest.writeInt(nullQuietZoneAllowed ? 1 : 0);
    }

    public static final Creator<Pdf417RecognizerSettings> CREATOR = new Creator<Pdf417RecognizerSettings>() {
        @Override
        public Pdf417RecognizerSettings createFromParcel(Parcel in) {
            Pdf417RecognizerSettings settings = new Pdf417RecognizerSettings();
            settings.inverseScanning = in.readInt() == 1;
            settings.uncertainScanning = in.readInt() == 1;
            settings.nullQuietZoneAllowed = in.readInt() == 1;
            return settings;
        }

        @Override
        public Pdf417RecognizerSettings[] newArray(int size) {
            return new Pdf417RecognizerSettings[size];
        }
    };
}
