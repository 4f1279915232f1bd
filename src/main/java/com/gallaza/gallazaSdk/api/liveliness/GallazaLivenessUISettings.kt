package com.gallaza.gallazaSdk.api.liveliness

import android.graphics.Typeface
import androidx.annotation.DrawableRes
import com.facetec.zoom.sdk.ZoomCustomization

/**
 * Look of the liveness check screens that the host app may customise. A whole
 * [livenessCustomUISettings] wins over the single values.
 */
class GallazaLivenessUISettings {
    var livenessCustomUISettings: ZoomCustomization? = null

    /**
     * Colours, widths and radii default to 0 and are copied as they are, so an unset value is
     * applied as 0.
     */
    var livenessFeedbackBackgroundColor = 0
    var livenessFeedbackFont: Typeface? = null

    var livenessFrameBackgroundColor = 0
    var livenessFrameColor = 0
    var livenessFrameWidth = 0

    var livenessIdentificationProgressStrokeWidth = 0
    var livenessIdentificationProgressRadialOffset = 0
    var livenessIdentificationProgressStrokeColor = 0
    var livenessIdentificationOvalProgressColor1 = 0
    var livenessIdentificationOvalProgressColor2 = 0

    /**
     * A drawable resource id; 0 is never a valid id, so it means none was set.
     */
    @DrawableRes
    var livenessOverlayBrandingImage = 0
    var livenessReadyScreenShowBrandingImage = true

    var livenessReadyScreenForegroundColor = 0
    var livenessReadyScreenBackgroundColor = 0
    var livenessReadyScreenTextBackgroundColor = 0
    var livenessReadyScreenButtonBorderColor = 0
    var livenessReadyScreenButtonBorderWidth = 0
    var livenessReadyScreenButtonCornerRadius = 0
    var livenessReadyScreenButtonBackgroundNormalColor = 0
    var livenessReadyScreenButtonBackgroundHighlightedColor = 0
    var livenessReadyScreenButtonBackgroundDisabledColor = 0

    var livenessResultScreenForegroundColor = 0
    var livenessResultScreenIndicatorColor = 0
    var livenessResultScreenUploadProgressFillColor = 0
    var livenessResultScreenUploadProgressTrackColor = 0
    var livenessResultScreenShowUploadProgressBar = true

    @DrawableRes
    var livenessResultScreenResultAnimationSuccessBackgroundImage = 0
}
