package com.gallaza.gallazaSdk.api.liveliness

import com.facetec.zoom.sdk.ZoomCustomization

/**
 * Applies the host app's liveness look to the liveness engine's customization.
 */
class GallazaLivenessUIHelper(private val settings: GallazaLivenessUISettings) {

    /**
     * Copies every single value onto the given customization and overwrites what it held. Values
     * the host app never set go in as their defaults, 0 for colours and sizes, rather than keeping
     * the engine's own.
     */
    fun setupCustomLiveness(customization: ZoomCustomization) {
        with(customization.feedbackCustomization) {
            backgroundColors = settings.livenessFeedbackBackgroundColor
            textFont = settings.livenessFeedbackFont
        }
        with(customization.frameCustomization) {
            backgroundColor = settings.livenessFrameBackgroundColor
            borderColor = settings.livenessFrameColor
            borderWidth = settings.livenessFrameWidth
        }
        with(customization.ovalCustomization) {
            strokeColor = settings.livenessIdentificationProgressStrokeColor
            progressStrokeWidth = settings.livenessIdentificationProgressStrokeWidth
            progressRadialOffset = settings.livenessIdentificationProgressRadialOffset
            progressColor1 = settings.livenessIdentificationOvalProgressColor1
            progressColor2 = settings.livenessIdentificationOvalProgressColor2
        }
        with(customization.overlayCustomization) {
            brandingImage = settings.livenessOverlayBrandingImage
            // The overlay's branding image is shown or hidden by the ready screen's flag.
            showBrandingImage = settings.livenessReadyScreenShowBrandingImage
        }
        with(customization.readyScreenCustomization) {
            foregroundColor = settings.livenessReadyScreenForegroundColor
            backgroundColor = settings.livenessReadyScreenBackgroundColor
            textBackgroundColor = settings.livenessReadyScreenTextBackgroundColor
            buttonBorderColor = settings.livenessReadyScreenButtonBorderColor
            buttonBorderWidth = settings.livenessReadyScreenButtonBorderWidth
            buttonCornerRadius = settings.livenessReadyScreenButtonCornerRadius
            buttonBackgroundNormalColor = settings.livenessReadyScreenButtonBackgroundNormalColor
            buttonBackgroundHighlightedColor = settings.livenessReadyScreenButtonBackgroundHighlightedColor
            buttonBackgroundDisabledColor = settings.livenessReadyScreenButtonBackgroundDisabledColor
        }
        with(customization.resultScreenCustomization) {
            foregroundColor = settings.livenessResultScreenForegroundColor
            activityIndicatorColor = settings.livenessResultScreenIndicatorColor
            uploadProgressFillColor = settings.livenessResultScreenUploadProgressFillColor
            uploadProgressTrackColor = settings.livenessResultScreenUploadProgressTrackColor
            showUploadProgressBar = settings.livenessResultScreenShowUploadProgressBar
            successBackgroundImage = settings.livenessResultScreenResultAnimationSuccessBackgroundImage
        }
    }
}
