package com.gallaza.gallazaSdk.api.initialization;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gallaza.gallazaSdk.api.logging.GallazaSDKLoggingSettings;
import com.gallaza.gallazaSdk.api.ui.GallazaUISettingsV2;

/**
 * Settings of an identification in the V2 design.
 */
public class GallazaSettingsV2 {
    private final String authToken;
    private final String selectedLocale;
    private final GallazaUISettingsV2 gallazaUISettingsV2;
    private final GallazaSDKLoggingSettings.GallazaSDKLoggingEnum gallazaSDKLoggingEnum;

    /**
     * authToken, the UI settings and the logging level must be given, while selectedLocale may be
     * null. The references are final, so a settings object cannot be pointed at other values after
     * creation.
     */
    public GallazaSettingsV2(@NonNull String authToken, @Nullable String selectedLocale,
                             @NonNull GallazaUISettingsV2 gallazaUISettingsV2,
                             @NonNull GallazaSDKLoggingSettings.GallazaSDKLoggingEnum gallazaSDKLoggingEnum) {
        this.authToken = authToken;
        this.selectedLocale = selectedLocale;
        this.gallazaUISettingsV2 = gallazaUISettingsV2;
        this.gallazaSDKLoggingEnum = gallazaSDKLoggingEnum;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getSelectedLocale() {
        return selectedLocale;
    }

    public GallazaUISettingsV2 getGallazaUISettingsV2() {
        return gallazaUISettingsV2;
    }

    public GallazaSDKLoggingSettings.GallazaSDKLoggingEnum getGallazaSDKLoggingEnum() {
        return gallazaSDKLoggingEnum;
    }
}
