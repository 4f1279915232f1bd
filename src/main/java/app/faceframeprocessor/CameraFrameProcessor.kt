package app.faceframeprocessor

import androidx.fragment.app.FragmentActivity
import app.document.capture.saveFrame
import app.document.capture.toJpeg
import io.fotoapparat.preview.Frame
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.result.BitmapPhoto

/**
 * The face camera's frame processor. The next preview frame after a listener is registered goes
 * to it once: as a photo with its JPEG bytes to the [PhotoListener], as JPEG bytes (also saved in
 * the cache folder) to the [CaptureListener] that records the identification.
 */
class CameraFrameProcessor(private val activity: FragmentActivity) : FrameProcessor {
    @Volatile
    private var photoListener: PhotoListener? = null
    @Volatile
    private var captureListener: CaptureListener? = null

    fun setPhotoListener(listener: PhotoListener) {
        photoListener = listener
    }

    fun setCaptureListener(listener: CaptureListener) {
        captureListener = listener
    }

    override fun process(frame: Frame) {
        // Both listeners are read once and then cleared, so one frame serves both and each gets it
        // only once.
        val photo = photoListener
        val capture = captureListener
        // With no listener waiting, the frame is not compressed at all.
        if (photo == null && capture == null) return
        photoListener = null
        captureListener = null
        // Compressed once; the same bytes go to both listeners.
        val bytes = frame.toJpeg()
        photo?.onPhotoProcessed(bytes, BitmapPhoto(frame.bitmap, frame.rotation), false)
        // The same file name is reused, so each capture overwrites the previous one.
        capture?.onCaptured(bytes, bytes.size, activity.saveFrame(FRAME_FILE, bytes))
    }

    interface PhotoListener {
        fun onPhotoProcessed(jpegBytes: ByteArray?, bitmapPhoto: BitmapPhoto?, photoWasSelected: Boolean)
    }

    interface CaptureListener {
        fun onCaptured(bitmap: ByteArray, size: Int, bitmapUri: String)
    }

    private companion object {
        const val FRAME_FILE = "face_identification_frame.jpg"
    }
}
