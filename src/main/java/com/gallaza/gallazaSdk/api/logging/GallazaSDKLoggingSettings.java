package com.gallaza.gallazaSdk.api.logging;

/**
 * How much the SDK logs.
 */
public class GallazaSDKLoggingSettings {
    /**
     * Chosen per identification through GallazaSettingsV2.
     */
    public enum GallazaSDKLoggingEnum {
        NONE,
        FULL
    }

    public static class GallazaSDKLoggingConstants {
        public static final String gallazaLivenessFeatureLogging = "gallazaSDKLiveness";
    }
}
