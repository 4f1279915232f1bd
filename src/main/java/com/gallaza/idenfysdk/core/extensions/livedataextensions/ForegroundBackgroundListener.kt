package com.gallaza.idenfysdk.core.extensions.livedataextensions

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Added to the process lifecycle, tells whether the app went to the background (stopped) or
 * came back (started).
 */
class ForegroundBackgroundListener : LifecycleEventObserver {
    /**
     * This holds no value until the first start or stop event arrives.
     */
    private val inBackground = MutableLiveData<Boolean>()
    val appIsInBackgroundLiveData: LiveData<Boolean> get() = inBackground

    /**
     * Events other than start and stop, such as pause and resume, leave the value unchanged.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> inBackground.value = false
            Lifecycle.Event.ON_STOP -> inBackground.value = true
            else -> Unit
        }
    }
}
