package com.gallaza.gallazaSdk.CoreSdkInitialization;

/**
 * The verdicts of a finished identification, as the API names them.
 */
public enum GallazaIdentificationStatus {
    APPROVED("APPROVED"),
    DENIED("DENIED"),
    SUSPECTED("SUSPECTED"),
    REVIEWING("REVIEWING");

    private final String status;

    GallazaIdentificationStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
