package com.gallaza.gallazaSdk.CoreSdkInitialization;

import android.os.Parcel;
import android.os.Parcelable;

import app.sdk.core.liveness.settings.LivenessSettings;

import com.gallaza.gallazaSdk.api.liveliness.GallazaLivenessUISettings;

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
    private boolean areInstructionsNeeded = true;
    private final GallazaIdentificationResultsUISettings gallazaIdentificationResultsUISettings = new GallazaIdentificationResultsUISettings();
    // The liveness settings are not parcelled: after a recreation the defaults apply.
    private LivenessSettings gallazaLivenessSettings = new LivenessSettings();
    private GallazaLivenessUISettings gallazaLivenessUISettings = null;

    public GallazaUISettings() {}

    protected GallazaUISettings(Parcel in) {
        customResultsViewSpinner = (Integer) in.readValue(Integer.class.getClassLoader());
        actionBarEnabled = in.readByte() != 0;
        customFontPath = in.readString();
        areInstructionsNeeded = in.readByte() != 0;
        gallazaIdentificationResultsUISettings.setAdditionalUploadingInformationVisible(in.readByte() != 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(customResultsViewSpinner);
        dest.writeByte((byte) (actionBarEnabled ? 1 : 0));
        dest.writeString(customFontPath);
        dest.writeByte((byte) (areInstructionsNeeded ? 1 : 0));
        dest.writeByte((byte) (gallazaIdentificationResultsUISettings.isAdditionalUploadingInformationVisible() ? 1 : 0));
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

    public boolean getAreInstructionsNeeded() {
        return areInstructionsNeeded;
    }

    public void setAreInstructionsNeeded(boolean areInstructionsNeeded) {
        this.areInstructionsNeeded = areInstructionsNeeded;
    }

    public GallazaIdentificationResultsUISettings getGallazaIdentificationResultsUISettings() {
        return gallazaIdentificationResultsUISettings;
    }

    public LivenessSettings getGallazaLivenessSettings() {
        return gallazaLivenessSettings;
    }

    public void setGallazaLivenessSettings(LivenessSettings gallazaLivenessSettings) {
        this.gallazaLivenessSettings = gallazaLivenessSettings;
    }

    public GallazaLivenessUISettings getGallazaLivenessUISettings() {
        return gallazaLivenessUISettings;
    }

    public void setGallazaLivenessUISettings(GallazaLivenessUISettings gallazaLivenessUISettings) {
        this.gallazaLivenessUISettings = gallazaLivenessUISettings;
    }
}
