package app.common.click

import android.view.View

/**
 * Binds a click action to a view.
 */
object ClickBinder {
    @JvmStatic
    fun bindClick(view: View, action: () -> Unit) {
        view.setOnClickListener { action() }
    }
}
