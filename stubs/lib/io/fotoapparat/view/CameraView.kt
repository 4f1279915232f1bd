/*
 * Stand-in for the camera library's preview view (io.fotoapparat, not served by any registry):
 * a plain layout that shows the stand-in camera's current frame.
 */
package io.fotoapparat.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.widget.FrameLayout

class CameraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * This shows a still bitmap as the background, while the real view draws the live preview.
     */
    internal fun showFrame(frame: Bitmap?) {
        background = frame?.let { BitmapDrawable(resources, it) }
    }
}
