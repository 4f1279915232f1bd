package app.common.view

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.common.click.ClickBinder
import com.gallaza.gallazaSdk.uicomponents.GallaZaTextView
import com.gallazaSdk.R

fun View.setClickAction(action: () -> Unit) = ClickBinder.bindClick(this, action)

/**
 * Runs the action once the view is laid out: at once when it already is and no layout is
 * pending, otherwise after the next layout pass.
 */
fun View.runAfterLayout(action: () -> Unit) {
    // isLayoutRequested catches a view that was laid out once but is about to be laid out again,
    // whose size may be stale.
    if (isLaidOut && !isLayoutRequested) {
        action()
        return
    }
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View, left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            // The listener removes itself first, so the action runs only once even if it triggers
            // another layout.
            v.removeOnLayoutChangeListener(this)
            action()
        }
    })
}

/** A row of the SDK's lists: one line of text across the list's width. */
fun listRowTextView(context: Context): GallaZaTextView = GallaZaTextView(context).apply {
    // Converts 16 dp to pixels; at a density of 2.0 this gives 32 px.
    val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics).toInt()
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    setPadding(padding, padding, padding, padding)
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
    setTextColor(context.resources.getColor(R.color.gallazaCountriesItemTextColor))
}
