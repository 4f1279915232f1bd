/*
 * Stand-in for the camera library's tap-to-focus overlay (io.fotoapparat, not served by any
 * registry): a plain layout over the preview.
 */
package io.fotoapparat.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Taps do nothing here, while the real view focuses the camera on the tapped point.
 */
class FocusView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr)
