/*
 * Stand-in for the face liveness engine's look settings (com.facetec.zoom.sdk, not served by any
 * registry): only the settings the SDK writes.
 */
package com.facetec.zoom.sdk

class ZoomCustomization {
    var mainInterfaceEntryTransitionTime: Double = 0.0
    var frameCustomization = ZoomFrameCustomization()
    var feedbackCustomization = ZoomFeedbackCustomization()
    var exitAnimationSuccessCustom = ZoomExitAnimationStyle.NONE
    var exitAnimationUnsuccessCustom = ZoomExitAnimationStyle.NONE
}

class ZoomFrameCustomization {
    var topMargin: Int = 0
    var sizeRatio: Float = 1.0f
}

class ZoomFeedbackCustomization {
    var backgroundColors: Int = 0
}

enum class ZoomExitAnimationStyle { NONE }

enum class ZoomAuditTrailType { HEIGHT_640 }
