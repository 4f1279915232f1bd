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
            return new GallazaIdentificationResultsSettings(in);
        }

        @Override
        public GallazaIdentificationResultsSettings[] newArray(int size) {
            return new GallazaIdentificationResultsSettings[size];
        }
    };

    private boolean errorResultsViewVisible = true;
    private boolean successResultsViewVisible = true;
    private boolean retryErrorResultsViewVisible = true;
    private boolean retryingIdentificationAvailable = true;

    public GallazaIdentificationResultsSettings() {}

    protected GallazaIdentificationResultsSettings(Parcel in) {
        errorResultsViewVisible = in.readByte() != 0;
        successResultsViewVisible = in.readByte() != 0;
        retryErrorResultsViewVisible = in.readByte() != 0;
        retryingIdentificationAvailable = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (errorResultsViewVisible ? 1 : 0));
        dest.writeByte((byte) (successResultsViewVisible ? 1 : 0));
        dest.writeByte((byte) (retryErrorResultsViewVisible ? 1 : 0));
        dest.writeByte((byte) (retryingIdentificationAvailable ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isErrorResultsViewVisible() {
        return errorResultsViewVisible;
    }

    public void setErrorResultsViewVisible(boolean errorResultsViewVisible) {
        this.errorResultsViewVisible = errorResultsViewVisible;
    }

    public boolean isSuccessResultsViewVisible() {
        return successResultsViewVisible;
    }

    public void setSuccessResultsViewVisible(boolean successResultsViewVisible) {
        this.successResultsViewVisible = successResultsViewVisible;
    }

    public boolean isRetryErrorResultsViewVisible() {
        return retryErrorResultsViewVisible;
    }

    public void setRetryErrorResultsViewVisible(boolean retryErrorResultsViewVisible) {
        this.retryErrorResultsViewVisible = retryErrorResultsViewVisible;
    }

    public boolean isRetryingIdentificationAvailable() {
        return retryingIdentificationAvailable;
    }

    public void setRetryingIdentificationAvailable(boolean retryingIdentificationAvailable) {
        this.retryingIdentificationAvailable = retryingIdentificationAvailable;
    }
}
