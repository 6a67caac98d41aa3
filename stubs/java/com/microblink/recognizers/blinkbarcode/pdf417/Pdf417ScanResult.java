/*
 * Stand-in for the Microblink PDF417 scanner SDK (com.microblink), which runs only under its vendor's licence key.
 * A PDF417 barcode's decoded text, raw bytes and uncertainty flag.
 */
package com.microblink.recognizers.blinkbarcode.pdf417;

import android.os.Parcel;

import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.results.barcode.BarcodeDetailedData;

public class Pdf417ScanResult extends BaseRecognitionResult {
    private final String stringData;
    private final BarcodeDetailedData rawData;
    private final boolean uncertain;

    public Pdf417ScanResult(String stringData, BarcodeDetailedData rawData, boolean uncertain) {
        this.stringData = stringData;
        this.rawData = rawData;
        this.uncertain = uncertain;
    }

    public String getStringData() {
        return stringData;
    }

    public BarcodeDetailedData getRawData() {
        return rawData;
    }

    public boolean isUncertain() {
        return uncertain;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stringData);
        dest.writeParcelable(rawData, flags);
        dest.writeInt(uncertain ? 1 : 0);
    }

    public static final Creator<Pdf417ScanResult> CREATOR = new Creator<Pdf417ScanResult>() {
        @Override
        public Pdf417ScanResult createFromParcel(Parcel in) {
            String stringData = in.readString();
            BarcodeDetailedData rawData = in.readParcelable(BarcodeDetailedData.class.getClassLoader());
            return new Pdf417ScanResult(stringData, rawData, in.readInt() == 1);
        }

        @Override
        public Pdf417ScanResult[] newArray(int size) {
            return new Pdf417ScanResult[size];
        }
    };
}
