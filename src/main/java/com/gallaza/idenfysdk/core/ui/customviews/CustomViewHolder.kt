/*
 * Keeps the frame rectangle and two style flags as state, and onDraw reads them on every pass.
 * setValuesForRectangle only stores values and does not request a redraw, while
 * changeTransparentBackgroundVisibility calls invalidate itself.
 */
package com.gallaza.idenfysdk.core.ui.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.gallaza.idenfysdk.core.utils.ui.DpToPixelConverter

/**
 * Draws the crop frame over the camera preview or the photo: the frame's outline and, unless
 * turned off, a dimmed area around it. The V2 design rounds the frame's corners.
 */
class CustomViewHolder @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val frame = RectF()
    /**
     * Stays false until setValuesForRectangle runs; until then onDraw draws nothing, not even the
     * dimming.
     */
    private var frameSet = false
    private var roundedCorners = false
    private var transparentBackgroundVisible = true
    /**
     * An alpha of 153 out of 255 gives black at 60% opacity.
     */
    private val dimPaint = Paint().apply { color = Color.argb(153, 0, 0, 0) }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        // Two dp are converted with the system density, so a density of 3 gives a 6-pixel stroke.
        strokeWidth = DpToPixelConverter.dpToPx(2).toFloat()
    }

    fun setValuesForRectangle(left: Int, top: Int, right: Int, bottom: Int, isDesignV2: Boolean) {
        frame.set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
        roundedCorners = isDesignV2
        frameSet = true
    }

    fun changeTransparentBackgroundVisibility(visible: Boolean) {
        transparentBackgroundVisible = visible
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!frameSet) return
        // The top and bottom bands span the full width, while the side strips run only between
        // frame.top and frame.bottom, so the four rectangles never overlap and the frame's inside
        // stays clear. On a 1080x1920 view with the frame at (100, 600, 980, 1200), the bands are
        // 0–600 and 1200–1920 high and the strips are 0–100 and 980–1080 wide.
        if (transparentBackgroundVisible) {
            val w = width.toFloat()
            val h = height.toFloat()
            canvas.drawRect(0f, 0f, w, frame.top, dimPaint)
            canvas.drawRect(0f, frame.bottom, w, h, dimPaint)
            canvas.drawRect(0f, frame.top, frame.left, frame.bottom, dimPaint)
            canvas.drawRect(frame.right, frame.top, w, frame.bottom, dimPaint)
        }
        // An 8 dp corner radius for the V2 design; a radius of 0 gives square corners.
        val radius = if (roundedCorners) DpToPixelConverter.dpToPx(8).toFloat() else 0f
        canvas.drawRoundRect(frame, radius, radius, framePaint)
    }
}
