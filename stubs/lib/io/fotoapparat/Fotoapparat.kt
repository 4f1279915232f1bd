/*
 * Stand-in for the camera library (io.fotoapparat, not served by any registry; the camera is a
 * device): a builder that builds, start() and stop(), and while started a bounded run of preview
 * frames handed to the frame processor on the main looper. Each frame is a bitmap it makes (a
 * light background with a dark card on it), or the one a host hands it through [standInPhoto].
 */
package io.fotoapparat

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.LensPosition
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.preview.Frame
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.selector.Selector
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView

class Fotoapparat internal constructor(
    private val view: CameraView?,
    private val lensPosition: Selector<LensPosition>,
    private val previewResolution: Selector<Resolution>,
    private val photoResolution: Selector<Resolution>,
    private val focusMode: Selector<FocusMode>,
    private val frameProcessor: FrameProcessor?,
    private val errorCallback: (CameraException) -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private var frame: Frame? = null
    private var framesLeft = 0

    private val nextFrame = object : Runnable {
        override fun run() {
            val current = frame ?: return
            // Frames reach the processor on the main thread here, unlike the real library, which
            // calls it on a worker thread.
            frameProcessor?.process(current)
            // The processor may have stopped the camera while it handled the frame.
            if (frame === current && --framesLeft > 0) handler.postDelayed(this, FRAME_INTERVAL_MS)
        }
    }

    fun start() {
        if (frame != null) return
        val size = previewResolution(RESOLUTIONS)
        if (lensPosition(LENSES) == null || size == null || photoResolution(RESOLUTIONS) == null ||
            focusMode(FOCUS_MODES) == null
        ) {
            errorCallback(CameraException("The camera has no lens, resolution or focus mode that was asked for"))
            return
        }
        val bitmap = standInPhoto ?: cardPhoto(size)
        // Rotation is always 0 here, whatever way the device is held.
        frame = Frame(Resolution(bitmap.width, bitmap.height), bitmap, 0)
        view?.showFrame(bitmap)
        // Frames stop after MAX_FRAMES here, while the real camera keeps sending them until
        // stop().
        framesLeft = MAX_FRAMES
        handler.postDelayed(nextFrame, FRAME_INTERVAL_MS)
    }

    /** The stand-in's picture is always sharp: there is no lens to move. */
    fun focus() = Unit

    fun stop() {
        handler.removeCallbacks(nextFrame)
        frame = null
        view?.showFrame(null)
    }

    companion object {
        private const val FRAME_INTERVAL_MS = 100L
        /** One minute of preview for each start. */
        private const val MAX_FRAMES = 600
        private val LENSES = listOf(LensPosition.Back, LensPosition.Front)
        private val RESOLUTIONS = listOf(Resolution(640, 480), Resolution(320, 240))
        private val FOCUS_MODES = listOf(FocusMode.Fixed, FocusMode.AutoFocus, FocusMode.ContinuousFocusPicture)

        /** The picture the camera sees; when null it makes one. */
        @JvmStatic
        var standInPhoto: Bitmap? = null

        @JvmStatic
        fun with(context: Context) = FotoapparatBuilder()

        private fun cardPhoto(size: Resolution): Bitmap {
            val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(0xFFF2F2EE.toInt())
            val cardWidth = size.width * 3 / 5
            val cardHeight = cardWidth * 54 / 86
            val card = IntArray(cardWidth * cardHeight) { 0xFF2B3A55.toInt() }
            bitmap.setPixels(
                card, 0, cardWidth, (size.width - cardWidth) / 2, (size.height - cardHeight) / 2,
                cardWidth, cardHeight
            )
            return bitmap
        }
    }
}

class FotoapparatBuilder internal constructor() {
    private var view: CameraView? = null
    private var lensPosition: Selector<LensPosition> = { it.firstOrNull() }
    private var previewResolution: Selector<Resolution> = { it.firstOrNull() }
    private var photoResolution: Selector<Resolution> = { it.firstOrNull() }
    private var focusMode: Selector<FocusMode> = { it.firstOrNull() }
    private var frameProcessor: FrameProcessor? = null
    private var errorCallback: (CameraException) -> Unit = {}

    fun into(view: CameraView) = apply { this.view = view }

    /** The stand-in focuses at once, so its focus view shows nothing. */
    fun focusView(view: FocusView) = this

    /** The stand-in's preview always fills its view. */
    fun previewScaleType(scaleType: ScaleType) = this

    fun previewResolution(selector: Selector<Resolution>) = apply { previewResolution = selector }
    fun photoResolution(selector: Selector<Resolution>) = apply { photoResolution = selector }
    fun lensPosition(selector: Selector<LensPosition>) = apply { lensPosition = selector }
    fun focusMode(selector: Selector<FocusMode>) = apply { focusMode = selector }
    fun frameProcessor(processor: FrameProcessor) = apply { frameProcessor = processor }
    fun cameraErrorCallback(callback: (CameraException) -> Unit) = apply { errorCallback = callback }

    fun build() = Fotoapparat(
        view, lensPosition, previewResolution, photoResolution, focusMode, frameProcessor, errorCallback
    )
}
