/*
 * Stand-in for the face liveness engine's status (com.facetec.zoom.sdk, not served by any
 * registry). The stand-in engine never reaches INITIALIZED.
 */
package com.facetec.zoom.sdk

enum class ZoomSDKStatus {
    NEVER_INITIALIZED,
    LICENSE_REFUSED,
    INITIALIZED,
    GRACE_PERIOD_EXCEEDED,
    DEVICE_LOCKED_OUT
}
