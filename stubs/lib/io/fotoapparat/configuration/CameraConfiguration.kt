/*
 * Stand-in for the camera library's configuration (io.fotoapparat, not served by any registry):
 * the selectors a caller asks for, held for a camera.
 */
package io.fotoapparat.configuration

import io.fotoapparat.parameter.AntiBandingMode
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.selector.Selector

class CameraConfiguration(
    val previewFpsRange: Selector<FpsRange>?,
    val sensorSensitivity: Selector<Int>?,
    val antiBandingMode: Selector<AntiBandingMode>?,
    val focusMode: Selector<FocusMode>?,
    val frameProcessor: FrameProcessor?
) {
    /**
     * In this stub, selectors left unset stay null. The library's builder instead starts from a
     * configuration whose focus mode, fps range and anti-banding selectors have defaults.
     */
    class Builder internal constructor() {
        private var previewFpsRange: Selector<FpsRange>? = null
        private var sensorSensitivity: Selector<Int>? = null
        private var antiBandingMode: Selector<AntiBandingMode>? = null
        private var focusMode: Selector<FocusMode>? = null
        private var frameProcessor: FrameProcessor? = null

        fun previewFpsRange(selector: Selector<FpsRange>) = apply { previewFpsRange = selector }
        fun sensorSensitivity(selector: Selector<Int>) = apply { sensorSensitivity = selector }
        fun antiBandingMode(selector: Selector<AntiBandingMode>) = apply { antiBandingMode = selector }
        fun focusMode(selector: Selector<FocusMode>) = apply { focusMode = selector }
        fun frameProcessor(processor: FrameProcessor) = apply { frameProcessor = processor }

        fun build() = CameraConfiguration(previewFpsRange, sensorSensitivity, antiBandingMode, focusMode, frameProcessor)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
