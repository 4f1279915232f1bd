/*
 * Stand-in for the camera library's photo result (io.fotoapparat, not served by any registry):
 * a captured bitmap with the rotation it needs to be upright. Only the members the SDK calls.
 */
package io.fotoapparat.result

import android.graphics.Bitmap

class BitmapPhoto(
    @JvmField val bitmap: Bitmap,
    @JvmField val rotationDegrees: Int
)
