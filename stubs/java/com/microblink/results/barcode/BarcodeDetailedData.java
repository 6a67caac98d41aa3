/*
 * Stand-in for the Microblink PDF417 scanner SDK (com.microblink), which runs only under its vendor's licence key.
 * The raw bytes of a scanned barcode.
 */
package com.microblink.results.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public class BarcodeDetailedData implements Parcelable {
    private final byte[] allData;

    public BarcodeDetailedData(byte[] allData) {
        this.allData = allData;
    }

    public byte[] getAllData() {
        return allData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(allData);
    }

    public static final Creator<BarcodeDetailedData> CREATOR = new Creator<BarcodeDetailedData>() {
        @Override
        public BarcodeDetailedData createFromParcel(Parcel in) {
            return new BarcodeDetailedData(in.createByteArray());
        }

        @Override
        public BarcodeDetailedData[] newArray(int size) {
            return new BarcodeDetailedData[size];
        }
    };
}
