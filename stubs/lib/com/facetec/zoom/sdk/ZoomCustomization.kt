/*
 * Stand-in for the face liveness engine's look settings (com.facetec.zoom.sdk, not served by any
 * registry): only the settings the SDK writes.
 */
package com.facetec.zoom.sdk

import android.graphics.Typeface

/**
 * Nothing reads these settings here, so they style no screen, as the real engine's settings do.
 */
class ZoomCustomization {
    var mainInterfaceEntryTransitionTime: Double = 0.0
    var frameCustomization = ZoomFrameCustomization()
    var feedbackCustomization = ZoomFeedbackCustomization()
    var ovalCustomization = ZoomOvalCustomization()
    var overlayCustomization = ZoomOverlayCustomization()
    var readyScreenCustomization = ZoomReadyScreenCustomization()
    var resultScreenCustomization = ZoomResultScreenCustomization()
    var exitAnimationSuccessCustom = ZoomExitAnimationStyle.NONE
    var exitAnimationUnsuccessCustom = ZoomExitAnimationStyle.NONE
}

class ZoomFrameCustomization {
    var topMargin: Int = 0
    var sizeRatio: Float = 1.0f
    var backgroundColor: Int = 0
    var borderColor: Int = 0
    var borderWidth: Int = 0
}

class ZoomFeedbackCustomization {
    var backgroundColors: Int = 0
    var textFont: Typeface? = null
}

class ZoomOvalCustomization {
    var strokeColor: Int = 0
    var progressColor1: Int = 0
    var progressColor2: Int = 0
    var progressStrokeWidth: Int = 0
    var progressRadialOffset: Int = 0
}

class ZoomOverlayCustomization {
    var brandingImage: Int = 0
    var showBrandingImage: Boolean = true
}

class ZoomReadyScreenCustomization {
    var foregroundColor: Int = 0
    var backgroundColor: Int = 0
    var textBackgroundColor: Int = 0
    var buttonBorderColor: Int = 0
    var buttonBorderWidth: Int = 0
    var buttonCornerRadius: Int = 0
    var buttonBackgroundNormalColor: Int = 0
    var buttonBackgroundHighlightedColor: Int = 0
    var buttonBackgroundDisabledColor: Int = 0
}

class ZoomResultScreenCustomization {
    var foregroundColor: Int = 0
    var activityIndicatorColor: Int = 0
    var uploadProgressFillColor: Int = 0
    var uploadProgressTrackColor: Int = 0
    var showUploadProgressBar: Boolean = true
    var successBackgroundImage: Int = 0
}

enum class ZoomExitAnimationStyle { NONE }

enum class ZoomAuditTrailType { HEIGHT_640 }
