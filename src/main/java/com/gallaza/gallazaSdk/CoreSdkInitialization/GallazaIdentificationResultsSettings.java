package com.gallaza.gallazaSdk.CoreSdkInitialization;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Customization of the identification results view.
 */
public class GallazaIdentificationResultsSettings implements Parcelable {
    public static final Creator<GallazaIdentificationResultsSettings> CREATOR = new Creator<GallazaIdentificationResultsSettings>() {
        @Override
        public GallazaIdentificationResultsSettings createFromParcel(Parcel in) {
            return new GallazaIdentificationResultsSettings();
        }

        @Override
        public GallazaIdentificationResultsSettings[] newArray(int size) {
            return new GallazaIdentificationResultsSettings[size];
        }
    };

    public GallazaIdentificationResultsSettings() {}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
