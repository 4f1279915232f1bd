package com.gallaza.gallazaSdk.uicomponents

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text view whose font can be set from the SDK's font assets (assets/fonts/).
 */
class GallaZaTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    /**
     * Sets the font file [fontAsset] from assets/fonts/, in [style] (Typeface.NORMAL when null).
     */
    fun setCustomFont(context: Context?, fontAsset: String, style: Int?) {
        // A missing or bad font asset is logged and the current typeface stays.
        try {
            // A null context falls back to the view's own. The name is looked up under fonts/, so
            // "x.ttf" opens fonts/x.ttf.
            val typeface = Typeface.createFromAsset((context ?: getContext()).assets, "fonts/$fontAsset")
            // A null style gives Typeface.NORMAL.
            setTypeface(typeface, style ?: Typeface.NORMAL)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
