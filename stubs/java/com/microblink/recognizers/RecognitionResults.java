/*
 * Stand-in for the Microblink PDF417 scanner SDK (com.microblink), which runs only under its vendor's licence key.
 * The results a scan returns under the extra "EXTRAS_RECOGNITION_RESULTS".
 */
package com.microblink.recognizers;

import android.os.Parcel;
import android.os.Parcelable;

public class RecognitionResults implements Parcelable {
    private final BaseRecognitionResult[] recognitionResults;

    public RecognitionResults(BaseRecognitionResult[] recognitionResults) {
        this.recognitionResults = recognitionResults;
    }

    public BaseRecognitionResult[] getRecognitionResults() {
        return recognitionResults;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelableArray(recognitionResults, flags);
    }

    public static final Creator<RecognitionResults> CREATOR = new Creator<RecognitionResults>() {
        @Override
        public RecognitionResults createFromParcel(Parcel in) {
            Parcelable[] parcelables = in.readParcelableArray(BaseRecognitionResult.class.getClassLoader());
            BaseRecognitionResult[] results = new BaseRecognitionResult[parcelables == null ? 0 : parcelables.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = (BaseRecognitionResult) parcelables[i];
            }
            return new RecognitionResults(results);
        }

        @Override
        public RecognitionResults[] newArray(int size) {
            return new RecognitionResults[size];
        }
    };
}
