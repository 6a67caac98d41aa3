/*
 * Stand-in for the Microblink PDF417 scanner SDK (com.microblink), which runs only under its vendor's licence key.
 * The recognizers a scan runs, passed to the scan screen as the extra "EXTRAS_RECOGNITION_SETTINGS".
 */
package com.microblink.recognizers.settings;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only the recognizer array is kept here, while the SDK's RecognitionSettings also carries scan
 * options, such as whether one image may give several results.
 */
public class RecognitionSettings implements Parcelable {
    private RecognizerSettings[] recognizerSettingsArray = new RecognizerSettings[0];

    public RecognitionSettings() {
    }

    public void setRecognizerSettingsArray(RecognizerSettings[] recognizerSettingsArray) {
        this.recognizerSettingsArray = recognizerSettingsArray;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelableArray(recognizerSettingsArray, flags);
    }

    public static final Creator<RecognitionSettings> CREATOR = new Creator<RecognitionSettings>() {
        @Override
        public RecognitionSettings createFromParcel(Parcel in) {
            Parcelable[] parcelables = in.readParcelableArray(RecognizerSettings.class.getClassLoader());
            RecognizerSettings[] array = new RecognizerSettings[parcelables == null ? 0 : parcelables.length];
            for (int i = 0; i < array.length; i++) {
                array[i] = (RecognizerSettings) parcelables[i];
            }
            RecognitionSettings settings = new RecognitionSettings();
            settings.setRecognizerSettingsArray(array);
            return settings;
        }

        @Override
        public RecognitionSettings[] newArray(int size) {
            return new RecognitionSettings[size];
        }
    };
}
