package com.gallaza.gallazaSdk.api.ui;

import android.os.Parcel;
import android.os.Parcelable;

import app.sdk.core.liveness.settings.LivenessSettings;

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaIdentificationResultsUISettings;
import com.gallaza.gallazaSdk.api.liveliness.GallazaLivenessUISettings;

/**
 * UI settings of the V2 design.
 */
public class GallazaUISettingsV2 implements Parcelable {
    public static final Creator<GallazaUISettingsV2> CREATOR = new Creator<GallazaUISettingsV2>() {
        @Override
        public GallazaUISettingsV2 createFromParcel(Parcel in) {
            return new GallazaUISettingsV2(in);
        }

        @Override
        public GallazaUISettingsV2[] newArray(int size) {
            return new GallazaUISettingsV2[size];
        }
    };

    private boolean languageSelectionNeeded = false;
    private boolean areInstructionsNeeded = true;
    /**
     * Final and created here, so it is never null. The parcel restores only its upload-information
     * flag.
     */
    private final GallazaIdentificationResultsUISettings gallazaIdentificationResultsUISettingsV2 = new GallazaIdentificationResultsUISettings();
    // The liveness settings are not parcelled: after a recreation the defaults apply.
    private LivenessSettings gallazaLivenessSettings = new LivenessSettings();
    /**
     * Null until set, and not carried in the parcel, so after a recreation it is null again.
     */
    private GallazaLivenessUISettings gallazaLivenessUISettingsV2 = null;

    public GallazaUISettingsV2() {}

    /**
     * Reads the three flags as bytes in the order writeToParcel writes them; any nonzero byte is
     * true. The liveness UI settings are not read, so they stay null.
     */
    protected GallazaUISettingsV2(Parcel in) {
        languageSelectionNeeded = in.readByte() != 0;
        areInstructionsNeeded = in.readByte() != 0;
        gallazaIdentificationResultsUISettingsV2.setAdditionalUploadingInformationVisible(in.readByte() != 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the parcel constructor. A new field must be written and
        // read at the same position.
        dest.writeByte((byte) (languageSelectionNeeded ? 1 : 0));
        dest.writeByte((byte) (areInstructionsNeeded ? 1 : 0));
        dest.writeByte((byte) (gallazaIdentificationResultsUISettingsV2.isAdditionalUploadingInformationVisible() ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isLanguageSelectionNeeded() {
        return languageSelectionNeeded;
    }

    public void setLanguageSelectionNeeded(boolean languageSelectionNeeded) {
        this.languageSelectionNeeded = languageSelectionNeeded;
    }

    public boolean getAreInstructionsNeeded() {
        return areInstructionsNeeded;
    }

    public GallazaIdentificationResultsUISettings getGallazaIdentificationResultsUISettingsV2() {
        return gallazaIdentificationResultsUISettingsV2;
    }

    public LivenessSettings getGallazaLivenessSettings() {
        return gallazaLivenessSettings;
    }

    public GallazaLivenessUISettings getGallazaLivenessUISettingsV2() {
        return gallazaLivenessUISettingsV2;
    }
}
