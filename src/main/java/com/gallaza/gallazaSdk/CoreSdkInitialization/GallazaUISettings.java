package com.gallaza.gallazaSdk.CoreSdkInitialization;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * UI settings of the classic design: results spinner, action bar and custom font.
 */
public class GallazaUISettings implements Parcelable {
    public static final Creator<GallazaUISettings> CREATOR = new Creator<GallazaUISettings>() {
        @Override
        public GallazaUISettings createFromParcel(Parcel in) {
            return new GallazaUISettings(in);
        }

        @Override
        public GallazaUISettings[] newArray(int size) {
            return new GallazaUISettings[size];
        }
    };

    private Integer customResultsViewSpinner = null;
    private boolean actionBarEnabled = true;
    private String customFontPath = null;

    public GallazaUISettings() {}

    protected GallazaUISettings(Parcel in) {
        customResultsViewSpinner = (Integer) in.readValue(Integer.class.getClassLoader());
        actionBarEnabled = in.readByte() != 0;
        customFontPath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(customResultsViewSpinner);
        dest.writeByte((byte) (actionBarEnabled ? 1 : 0));
        dest.writeString(customFontPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Integer getCustomResultsViewSpinner() {
        return customResultsViewSpinner;
    }

    public boolean isActionBarEnabled() {
        return actionBarEnabled;
    }

    public String getCustomFontPath() {
        return customFontPath;
    }
}
