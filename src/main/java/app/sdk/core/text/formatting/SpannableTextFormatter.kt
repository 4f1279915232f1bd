package app.sdk.core.text.formatting

import android.content.Context
import android.text.SpannableStringBuilder
import androidx.core.text.HtmlCompat

/**
 * Turns a description with simple HTML marks (such as bold parts) into styled text.
 */
object SpannableTextFormatter {
    @JvmStatic
    fun format(text: String, context: Context): SpannableStringBuilder =
        SpannableStringBuilder(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY))
}
