package com.gallaza.idenfysdk.core.extensions.livedataextensions

import androidx.lifecycle.Observer

/**
 * Hands on each Event's content only if it was not handled yet.
 */
class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>> {
    /**
     * A null event, or one whose content was already taken, is skipped.
     */
    override fun onChanged(event: Event<T>?) {
        event?.getContentIfNotHandled()?.let(onEventUnhandledContent)
    }
}
