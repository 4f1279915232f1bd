/*
 * Sends the SDK's debug messages to logcat under a shared prefix plus a subject suffix, such as
 * callbacks or camera; onDestroyView writes under the same lifecycle tag as LogLifecycleInfo, and
 * only logInfo takes the caller's own tag and logs at info level.
 */
package com.gallaza.idenfysdk.core.logging

import android.util.Log

/**
 * The SDK's debug log, by subject, written to logcat.
 */
object LoggingHelper {
    private const val TAG = "GallazaSdk"

    fun logSDKCallbacks(message: String) {
        Log.d("$TAG:callbacks", message)
    }

    fun LogLifecycleInfo(message: String) {
        Log.d("$TAG:lifecycle", message)
    }

    fun logNavigationEvents(message: String) {
        Log.d("$TAG:navigation", message)
    }

    fun logCameraSessionEvents(message: String) {
        Log.d("$TAG:camera", message)
    }

    fun logInfo(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun onDestroyView(className: String) {
        Log.d("$TAG:lifecycle", "$className onDestroyView")
    }
}
