package app.common.view

import android.view.View
import app.common.click.ClickBinder

fun View.setClickAction(action: () -> Unit) = ClickBinder.bindClick(this, action)

/**
 * Runs the action once the view is laid out: at once when it already is and no layout is
 * pending, otherwise after the next layout pass.
 */
fun View.runAfterLayout(action: () -> Unit) {
    if (isLaidOut && !isLayoutRequested) {
        action()
        return
    }
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View, left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            v.removeOnLayoutChangeListener(this)
            action()
        }
    })
}
