/*
 * Fades the given view and layout from transparent to opaque over 300 ms, and skips whichever of
 * them is null.
 */
package app.common.ui.helpers

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Reveals the photo result screens' buttons and title by fading them in.
 */
object ViewAnimationHelper {
    private const val DURATION_MS = 300L

    @JvmStatic
    fun animateViewGeneralV2(view: View?, layout: ConstraintLayout?) {
        view?.let { fadeIn(it) }
        layout?.let { fadeIn(it) }
    }

    /**
     * This alias runs the same fade.
     */
    @JvmStatic
    fun animate(view: View?, layout: ConstraintLayout?) = animateViewGeneralV2(view, layout)

    private fun fadeIn(view: View) {
        // Alpha is set to zero first, so a view that is already visible still fades in again.
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(DURATION_MS).start()
    }
}
