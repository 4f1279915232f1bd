package com.gallaza.gallazaSdk.CoreSdkInitialization;

/**
 * UI settings of the results screen.
 */
public class GallazaIdentificationResultsUISettings {
    private boolean additionalUploadingInformationVisible = true;

    public boolean isAdditionalUploadingInformationVisible() {
        return additionalUploadingInformationVisible;
    }

    public void setAdditionalUploadingInformationVisible(boolean additionalUploadingInformationVisible) {
        this.additionalUploadingInformationVisible = additionalUploadingInformationVisible;
    }
}
