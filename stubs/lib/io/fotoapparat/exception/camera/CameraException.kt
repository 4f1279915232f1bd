/*
 * Stand-in for the camera library's error type (io.fotoapparat, not served by any registry):
 * what the stand-in camera hands to the error callback when it cannot open.
 */
package io.fotoapparat.exception.camera

open class CameraException @JvmOverloads constructor(
    message: String,
    cause: Throwable? = null
) : RuntimeException(message, cause)
