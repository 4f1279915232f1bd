/*
 * Stand-in for the camera library's parameters (io.fotoapparat, not served by any registry):
 * the values that the selectors choose from the stand-in device's capabilities.
 */
package io.fotoapparat.parameter

/** How the preview fills its view. */
enum class ScaleType { CenterCrop }

data class Resolution(val width: Int, val height: Int) {
    val area: Int get() = width * height
}

/**
 * The real library also has an external lens, and here there are only back and front.
 */
enum class LensPosition { Back, Front }

enum class FocusMode { Fixed, AutoFocus, ContinuousFocusPicture, ContinuousFocusVideo, Infinity, Edof, Macro }

enum class AntiBandingMode { Auto, HZ50, HZ60, None }

/** Preview frame rate range, in frames per 1000 seconds. */
data class FpsRange(val min: Int, val max: Int)
