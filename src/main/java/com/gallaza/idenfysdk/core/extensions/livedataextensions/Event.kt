package com.gallaza.idenfysdk.core.extensions.livedataextensions

/**
 * A LiveData value that is to be handled once.
 */
class Event<out T>(private val content: T) {
    private var handled = false

    /**
     * Only the first call gets the content; every later call gets null.
     */
    fun getContentIfNotHandled(): T? {
        if (handled) return null
        handled = true
        return content
    }
}
