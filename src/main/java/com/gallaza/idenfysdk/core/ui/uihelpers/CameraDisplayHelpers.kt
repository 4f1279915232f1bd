package com.gallaza.idenfysdk.core.ui.uihelpers

import android.graphics.RectF

/**
 * Where the document frame sits on the camera screen.
 */
object CameraDisplayHelpers {
    private const val FRAME_SHARE = 0.9f

    /**
     * The frame of the given width-to-height ratio, as large as fits in 90% of the screen's width
     * and height, centred.
     */
    @JvmStatic
    fun getVisibleArea(width: Int, height: Int, ratio: Double): RectF {
        // For example, a 1000×2000 screen with ratio 1.5 gives width 900 and height 600, which is
        // under 1800.
        var frameWidth = width * FRAME_SHARE
        var frameHeight = (frameWidth / ratio).toFloat()
        // If the frame is too tall, height becomes the bound. For example, 2000×1000 at ratio 1.5
        // gives 1350×900.
        if (frameHeight > height * FRAME_SHARE) {
            frameHeight = height * FRAME_SHARE
            frameWidth = (frameHeight * ratio).toFloat()
        }
        val left = (width - frameWidth) / 2
        val top = (height - frameHeight) / 2
        return RectF(left, top, left + frameWidth, top + frameHeight)
    }
}
