package app.document.capture

import androidx.fragment.app.FragmentActivity
import io.fotoapparat.Fotoapparat
import io.fotoapparat.FotoapparatBuilder
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.continuousFocusPicture
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.fixed
import io.fotoapparat.selector.highestResolution
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView

/**
 * The document camera: the back lens at its highest resolution, filling the preview, with the
 * best focus mode the device has, its frames going to the capture host.
 */
object CameraConfigurator {
    /**
     * The builder is returned unbuilt, so the caller can add settings before build().
     */
    @JvmStatic
    fun configure(
        activity: FragmentActivity,
        cameraView: CameraView,
        focusView: FocusView,
        frameProcessor: CaptureHost,
        errorCallback: (CameraException) -> Unit
    ): FotoapparatBuilder = Fotoapparat.with(activity)
        .into(cameraView)
        .focusView(focusView)
        .previewScaleType(ScaleType.CenterCrop)
        .previewResolution(highestResolution())
        .photoResolution(highestResolution())
        .focusMode(firstAvailable(continuousFocusPicture(), autoFocus(), fixed()))
        .frameProcessor(frameProcessor)
        .cameraErrorCallback(errorCallback)
}
