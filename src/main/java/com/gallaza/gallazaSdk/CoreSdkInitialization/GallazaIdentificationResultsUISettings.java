package com.gallaza.gallazaSdk.CoreSdkInitialization;

/**
 * UI settings of the results screen.
 */
public class GallazaIdentificationResultsUISettings {
    private boolean additionalUploadingInformationVisible = true;
    private final GallazaResultsSubtitleUISettings gallazaResultsSubtitleUISettings = new GallazaResultsSubtitleUISettings();

    public boolean isAdditionalUploadingInformationVisible() {
        return additionalUploadingInformationVisible;
    }

    public void setAdditionalUploadingInformationVisible(boolean additionalUploadingInformationVisible) {
        this.additionalUploadingInformationVisible = additionalUploadingInformationVisible;
    }

    public GallazaResultsSubtitleUISettings getGallazaResultsSubtitleUISettings() {
        return gallazaResultsSubtitleUISettings;
    }
}
