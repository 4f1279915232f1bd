/*
 * Stand-in for the face liveness engine's SDK entry point (com.facetec.zoom.sdk, not served by any
 * registry). Its licence initialisation always refuses: the callback reports failure and the status
 * is never INITIALIZED.
 */
package com.facetec.zoom.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

object ZoomSDK {
    interface InitializeCallback {
        fun onCompletion(success: Boolean)
    }

    private var status = ZoomSDKStatus.NEVER_INITIALIZED
    private var auditTrailType = ZoomAuditTrailType.HEIGHT_640
    private var timeBasedSessionImagesEnabled = false
    private var customization = ZoomCustomization()

    @JvmStatic
    fun setAuditTrailType(type: ZoomAuditTrailType) {
        auditTrailType = type
    }

    @JvmStatic
    fun setTimeBasedSessionImagesEnabled(enabled: Boolean) {
        timeBasedSessionImagesEnabled = enabled
    }

    @JvmStatic
    fun setCustomization(customization: ZoomCustomization) {
        this.customization = customization
    }

    /** Refuses every licence; the answer comes on the main looper, as an engine's would. */
    @JvmStatic
    fun initializeWithLicense(
        context: Context,
        licenseKey: String,
        developerToken: String,
        publicKeyPem: String,
        preloadZoomSDK: Boolean,
        callback: InitializeCallback
    ) {
        // Every argument is ignored here, while the real engine checks the licence with them and
        // can succeed.
        status = ZoomSDKStatus.LICENSE_REFUSED
        Handler(Looper.getMainLooper()).post { callback.onCompletion(false) }
    }

    @JvmStatic
    fun getStatus(context: Context): ZoomSDKStatus = status
}
