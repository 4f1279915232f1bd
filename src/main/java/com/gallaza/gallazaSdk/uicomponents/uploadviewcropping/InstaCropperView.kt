/*
 * Lets the user frame a gallery photo and cuts out that part. setImageUri decodes the photo and
 * fitToFrame scales it to cover the view. Drags and pinches go through moveBy. onDraw and crop
 * share scale, offsetX and offsetY: a photo pixel x appears at x * scale + offsetX in the view.
 * crop inverts that mapping for the view's edges. The view needs a size to fit the photo, so
 * onSizeChanged fits it again.
 */
package com.gallaza.gallazaSdk.uicomponents.uploadviewcropping

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The view in which the user crops a photo picked from the gallery. The photo fills the view's
 * frame at first; dragging moves it and pinching zooms it, and [crop] returns the part of the
 * photo that lies inside the frame.
 */
class InstaCropperView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** Receives the cropped photo. */
    interface BitmapCallback {
        fun onBitmapReady(bitmap: Bitmap)
    }

    private var image: Bitmap? = null
    /**
     * These three fields map photo pixels to view pixels, scaling first and then shifting. After
     * any move, both offsets are zero or negative.
     */
    private var scale = 1f
    private var offsetX = 0f
    private var offsetY = 0f
    private val imageMatrix = Matrix()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    private val dragDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // Scroll distances point against the finger, so they are negated to make the photo
            // follow it. A zoom of 1 leaves the scale as it is.
            moveBy(-distanceX, -distanceY, 1f, 0f, 0f)
            return true
        }
    })

    private val zoomDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            moveBy(0f, 0f, detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    /** Loads the photo, at most [MAX_SIDE] pixels on its longer side, and fills the frame with it. */
    fun setImageUri(uri: Uri) {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This first pass reads only the size. The stream is then opened again, because the first
        // one has been read.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sampleSize = 1
        // For a 5000×3000 photo the sample size doubles until 5000 / 4 = 1250 fits within 2048,
        // giving 4.
        while (max(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_SIDE) sampleSize *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        // image stays null if the stream cannot be opened or decoded.
        image = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        fitToFrame()
    }

    /**
     * Crops the part of the photo inside the frame and scales it to the given measure specs,
     * keeping its aspect ratio; an unspecified side follows the other.
     */
    fun crop(widthSpec: Int, heightSpec: Int, callback: BitmapCallback) {
        val photo = image ?: return
        // Maps the view's edges back to photo pixels, clamped to the photo and at least one pixel
        // apart. With scale 0.5 and offsetX -100, the left edge is photo x 200.
        val left = ((0 - offsetX) / scale).coerceIn(0f, photo.width - 1f)
        val top = ((0 - offsetY) / scale).coerceIn(0f, photo.height - 1f)
        val right = ((width - offsetX) / scale).coerceIn(left + 1, photo.width.toFloat())
        val bottom = ((height - offsetY) / scale).coerceIn(top + 1, photo.height.toFloat())
        val cropWidth = right - left
        val cropHeight = bottom - top
        val widthFactor = specFactor(widthSpec, cropWidth)
        val heightFactor = specFactor(heightSpec, cropHeight)
        // When both sides are limited, the smaller factor keeps the whole crop inside both. One
        // limited side sets the factor alone, and with none the crop keeps its photo size.
        val factor = when {
            widthFactor != null && heightFactor != null -> min(widthFactor, heightFactor)
            else -> widthFactor ?: heightFactor ?: 1f
        }
        // Each side is at least one pixel, so an extreme factor never asks for an empty bitmap.
        val output = Bitmap.createBitmap(
            max(1, (cropWidth * factor).roundToInt()), max(1, (cropHeight * factor).roundToInt()),
            Bitmap.Config.ARGB_8888
        )
        val matrix = Matrix().apply {
            // Moves the crop's corner to the origin before scaling, so the crop fills the output
            // from (0, 0).
            setTranslate(-left, -top)
            postScale(factor, factor)
        }
        Canvas(output).drawBitmap(photo, matrix, paint)
        callback.onBitmapReady(output)
    }

    private fun specFactor(spec: Int, size: Float): Float? {
        val specSize = MeasureSpec.getSize(spec)
        return when (MeasureSpec.getMode(spec)) {
            // EXACTLY scales up or down to the given size. AT_MOST only shrinks: a 2000-pixel crop
            // with AT_MOST 1000 gets 0.5, a 500-pixel one gets 1.
            MeasureSpec.EXACTLY -> specSize / size
            MeasureSpec.AT_MOST -> min(1f, specSize / size)
            else -> null
        }
    }

    /**
     * The larger ratio makes the photo cover the whole frame. A 2000×1000 photo in a 1000×1000
     * frame gets max(0.5, 1) = 1.
     */
    private fun minScale(photo: Bitmap) = max(width.toFloat() / photo.width, height.toFloat() / photo.height)

    private fun fitToFrame() {
        val photo = image
        // Before layout the size is zero, and the photo is only redrawn; onSizeChanged fits it
        // later.
        if (photo != null && width > 0 && height > 0) {
            scale = minScale(photo)
            // Centres the photo. At scale 1, a 2000-pixel-wide photo in a 1000-pixel frame gets
            // offsetX -500.
            offsetX = (width - photo.width * scale) / 2
            offsetY = (height - photo.height * scale) / 2
        }
        invalidate()
    }

    // The photo is never smaller than the frame nor moved off any of its edges.
    private fun moveBy(dx: Float, dy: Float, zoom: Float, focusX: Float, focusY: Float) {
        val photo = image ?: return
        // Zoom stays between covering the frame and MAX_ZOOM times that.
        val newScale = (scale * zoom).coerceIn(minScale(photo), minScale(photo) * MAX_ZOOM)
        // The scale actually applied after clamping is used, so the point under the focus stays
        // put. With focus 500, offset -500 and applied 2, the offset becomes -1500, and photo x
        // 1000 stays under the finger.
        val applied = newScale / scale
        offsetX = focusX - (focusX - offsetX) * applied + dx
        offsetY = focusY - (focusY - offsetY) * applied + dy
        scale = newScale
        // Since scale never drops below minScale, the lower bound is at most 0, and the range is
        // valid.
        offsetX = offsetX.coerceIn(width - photo.width * scale, 0f)
        offsetY = offsetY.coerceIn(height - photo.height * scale, 0f)
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitToFrame()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a photo the touch gets the default View handling.
        if (image == null) return super.onTouchEvent(event)
        zoomDetector.onTouchEvent(event)
        // A drag is ignored during a pinch, so the two gestures do not both move the photo.
        if (!zoomDetector.isInProgress) dragDetector.onTouchEvent(event)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val photo = image ?: return
        // Scales before translating, the same order as the mapping crop inverts.
        imageMatrix.setScale(scale, scale)
        imageMatrix.postTranslate(offsetX, offsetY)
        canvas.drawBitmap(photo, imageMatrix, paint)
    }

    private companion object {
        /**
         * Decoded photos are halved until their longer side is at most this many pixels.
         */
        const val MAX_SIDE = 2048
        /**
         * How far past the covering scale the user can zoom.
         */
        const val MAX_ZOOM = 4f
    }
}
