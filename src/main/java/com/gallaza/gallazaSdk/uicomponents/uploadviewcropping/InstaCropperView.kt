package com.gallaza.gallazaSdk.uicomponents.uploadviewcropping

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View

/**
 * The view in which the user crops a photo picked from the gallery.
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
}
