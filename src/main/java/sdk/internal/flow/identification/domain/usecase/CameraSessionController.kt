package sdk.internal.flow.identification.domain.usecase

/**
 * The identification session's UI controller, kept by the view model for the activity: the
 * session's screens are started while the activity is.
 */
class CameraSessionController {
    private var started = false

    /**
     * Calling start or stop again is harmless; the flag simply keeps its value.
     */
    fun start() {
        started = true
    }

    fun stop() {
        started = false
    }
}
