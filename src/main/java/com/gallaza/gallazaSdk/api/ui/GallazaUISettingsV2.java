package com.gallaza.gallazaSdk.api.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * UI settings of the V2 design.
 */
public class GallazaUISettingsV2 implements Parcelable {
    public static final Creator<GallazaUISettingsV2> CREATOR = new Creator<GallazaUISettingsV2>() {
        @Override
        public GallazaUISettingsV2 createFromParcel(Parcel in) {
            return new GallazaUISettingsV2();
        }

        @Override
        public GallazaUISettingsV2[] newArray(int size) {
            return new GallazaUISettingsV2[size];
        }
    };

    public GallazaUISettingsV2() {}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
