package app.faceframeprocessor

import android.graphics.Bitmap
import androidx.fragment.app.FragmentActivity
import io.fotoapparat.preview.Frame
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.result.BitmapPhoto
import java.io.ByteArrayOutputStream
import java.io.File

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
        val photo = photoListener
        val capture = captureListener
        if (photo == null && capture == null) return
        photoListener = null
        captureListener = null
        val bytes = ByteArrayOutputStream().also {
            frame.bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)
        }.toByteArray()
        photo?.onPhotoProcessed(bytes, BitmapPhoto(frame.bitmap, frame.rotation), false)
        capture?.let {
            val file = File(activity.cacheDir, FRAME_FILE).apply { writeBytes(bytes) }
            it.onCaptured(bytes, bytes.size, file.toURI().toString())
        }
    }

    interface PhotoListener {
        fun onPhotoProcessed(dataListener: ByteArray?, bitmapPhoto: BitmapPhoto?, flag: Boolean)
    }

    interface CaptureListener {
        fun onCaptured(bitmap: ByteArray, number: Int, label: String)
    }

    private companion object {
        const val JPEG_QUALITY = 90
        const val FRAME_FILE = "face_identification_frame.jpg"
    }
}
