package sdk.internal.flow.events.tracking

/**
 * Keeps the flow's events of the session in order; the current event is the one offered for
 * tracking next.
 */
object EventTracker {
    /**
     * This is a process-wide object, so its state outlives a flow until clear() is called.
     */
    private var current: String? = null
    private val tracked = mutableListOf<String>()

    fun setCurrentEvent(event: String) {
        current = event
    }

    fun currentEvent(): String? = current

    fun trackEvent(event: String?) {
        // A null event is skipped; duplicate events are kept.
        event?.let(tracked::add)
    }

    fun track() = trackEvent(current)

    fun clear() {
        current = null
        tracked.clear()
    }
}
