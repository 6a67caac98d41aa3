/*
 * Stand-in for the Microblink PDF417 scanner SDK (com.microblink), which runs only under its vendor's licence key.
 * The base of every recognizer's result.
 */
package com.microblink.recognizers;

import android.os.Parcelable;

public abstract class BaseRecognitionResult implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
