package com.gallaza.idenfysdk.core.extensions.livedataextensions

import androidx.lifecycle.MutableLiveData

/**
 * Sets the initial value of a new LiveData and hands the LiveData back.
 */
fun <T> MutableLiveData<T>.default_(initial: T): MutableLiveData<T> = apply { value = initial }
