package com.gallaza.gallazaSdk.camerasession.ui.model

/**
 * Which capture controls are enabled: the take-photo button on the camera screens, and retake and
 * next on the photo result screens.
 */
sealed class CameraUiState(
    private val takePhotoEnabled: Boolean,
    val retakeEnabled: Boolean,
    val nextEnabled: Boolean
) {
    /**
     * takePhotoEnabled is private, so callers use this method. Retake and next can also be read as
     * properties.
     */
    fun isTakePhotoEnabled(): Boolean = takePhotoEnabled

    fun retakeButtonEnabled(): Boolean = retakeEnabled

    fun nextButtonEnabled(): Boolean = nextEnabled

    /**
     * Names the state and its flags, e.g. PhotoResetState(takePhoto=false, retake=false,
     * next=false).
     */
    override fun toString(): String =
        "${javaClass.simpleName}(takePhoto=$takePhotoEnabled, retake=$retakeEnabled, next=$nextEnabled)"
}

/** The camera is ready for a new photo. */
class CameraResetState : CameraUiState(true, false, false)

/** A photo is being cropped or sent: nothing can be pressed. */
class PhotoResetState : CameraUiState(false, false, false)

/** The photo result is shown: it can be retaken or accepted. */
class CameraOverlayState : CameraUiState(true, true, true)
