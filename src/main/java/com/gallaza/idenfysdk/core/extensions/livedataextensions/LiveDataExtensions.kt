package com.gallaza.idenfysdk.core.extensions.livedataextensions

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * Sets the initial value of a new LiveData and hands the LiveData back.
 */
fun <T> MutableLiveData<T>.default_(initial: T): MutableLiveData<T> = apply { value = initial }

/**
 * Observes the next value only, then removes the observer.
 */
fun <T> LiveData<T>.observeOnce(owner: LifecycleOwner, observer: Observer<T>) {
    // If the LiveData already holds a value, that value is the one delivered.
    observe(owner, object : Observer<T> {
        override fun onChanged(value: T) {
            // The observer is removed before delivery, so a value set from inside the observer
            // doesn't reach it again.
            removeObserver(this)
            observer.onChanged(value)
        }
    })
}
