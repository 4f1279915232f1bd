/*
 * Stand-in for the camera library's preview frames (io.fotoapparat, not served by any registry):
 * the stand-in camera hands each preview frame, a bitmap it makes, to a FrameProcessor.
 */
package io.fotoapparat.preview

import android.graphics.Bitmap
import io.fotoapparat.parameter.Resolution

fun interface FrameProcessor {
    fun process(frame: Frame)
}

/**
 * Real frames hold the preview as NV21 bytes in a field named image, and here they hold a bitmap.
 */
class Frame(
    @JvmField val size: Resolution,
    @JvmField val bitmap: Bitmap,
    @JvmField val rotation: Int
)
