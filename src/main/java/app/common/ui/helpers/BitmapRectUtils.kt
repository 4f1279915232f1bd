package app.common.ui.helpers

import android.graphics.RectF
import android.widget.ImageView

object BitmapRectUtils {

    /**
     * The rectangle, in the view's pixels, that the image view's drawable is drawn in; empty when
     * it has none.
     */
    @JvmStatic
    fun getBitmapRectangle(imageView: ImageView): RectF {
        val drawable = imageView.drawable ?: return RectF()
        val rect = RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
        // The image matrix holds the scale type's scaling and offset. Padding is not part of it,
        // so it is added afterwards.
        imageView.imageMatrix.mapRect(rect)
        rect.offset(imageView.paddingLeft.toFloat(), imageView.paddingTop.toFloat())
        return rect
    }
}
