package sdk.internal.flow.camera.processing.usecase

import com.gallaza.gallazaSdk.camerasession.ui.model.CropParameters

/**
 * The camera settings that the capture screens set: the crop frame, and the zoom, focus,
 * exposure, flash and white balance levels.
 */
class CameraControls {
    /**
     * The same frame instance is kept for the lifetime of the controls; anything needing a fixed
     * crop takes the copy below.
     */
    val cropParameters = CropParameters()
    /**
     * Every level starts at zero and changes only through its update method, stored exactly as
     * given, with no range enforced.
     */
    var zoom = 0f
        private set
    var focus = 0f
        private set
    var exposure = 0f
        private set
    var flash = 0f
        private set
    var whiteBalance = 0f
        private set

    /** A copy, so a photo keeps the crop that was set when it was taken. */
    fun currentCropParameters(): CropParameters = cropParameters.copy()

    fun updateZoom(progress: Float) {
        zoom = progress
    }

    fun updateFocus(level: Float) {
        focus = level
    }

    fun updateExposure(level: Float) {
        exposure = level
    }

    fun updateFlash(level: Float) {
        flash = level
    }

    fun updateWhiteBalance(level: Float) {
        whiteBalance = level
    }
}
