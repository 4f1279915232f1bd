package com.gallaza.idenfysdk.core.utils.ui

import android.content.res.Resources
import kotlin.math.roundToInt

/**
 * Converts density-independent pixels to screen pixels with the display's density.
 */
object DpToPixelConverter {
    /**
     * For example, 2 dp at density 2.75 is 5.5, which rounds to 6 px.
     */
    @JvmStatic
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()
}
