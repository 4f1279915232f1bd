package app.document.capture

import android.graphics.Bitmap
import androidx.fragment.app.FragmentActivity
import io.fotoapparat.preview.Frame
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.result.BitmapPhoto
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The document camera's frame processor. The next preview frame after a listener is registered
 * goes to it once: as a photo to the [PhotoListener], as JPEG bytes (also saved in the cache
 * folder) to the [BitmapCaptureListener] that records the identification.
 */
class CaptureHost(private val activity: FragmentActivity?) : FrameProcessor {
    /**
     * Volatile, so a listener set from another thread is seen by process.
     */
    @Volatile
    private var photoListener: PhotoListener? = null
    @Volatile
    private var bitmapCaptureListener: BitmapCaptureListener? = null

    fun setFrameCallback(listener: PhotoListener) {
        photoListener = listener
    }

    fun setBitmapCaptureListener(listener: BitmapCaptureListener) {
        bitmapCaptureListener = listener
    }

    override fun process(frame: Frame) {
        photoListener?.let {
            // The field is cleared before the callback, so each registration gets one frame.
            photoListener = null
            it.onPhotoCaptured(BitmapPhoto(frame.bitmap, frame.rotation))
        }
        bitmapCaptureListener?.let {
            bitmapCaptureListener = null
            // Compression happens only when a capture listener is waiting.
            val bytes = frame.toJpeg()
            // Without an activity nothing is saved and the address is an empty string. The same
            // file name is reused, so each capture overwrites the last one.
            it.onBitmapCaptured(bytes, bytes.size, activity?.saveFrame(FRAME_FILE, bytes) ?: "")
        }
    }

    interface PhotoListener {
        fun onPhotoCaptured(photo: BitmapPhoto)
    }

    interface BitmapCaptureListener {
        fun onBitmapCaptured(bitmap: ByteArray, size: Int, bitmapUri: String)
    }

    private companion object {
        const val FRAME_FILE = "identification_frame.jpg"
    }
}

/** The frame as JPEG bytes, as both cameras hand a frame on. */
internal fun Frame.toJpeg(): ByteArray =
    ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

/** Saves a frame's JPEG bytes in the cache folder under [name] and returns the file's address. */
internal fun FragmentActivity.saveFrame(name: String, bytes: ByteArray): String =
    File(cacheDir, name).apply { writeBytes(bytes) }.toURI().toString()
