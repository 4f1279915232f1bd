/*
 * Stand-in for the face liveness engine's session screen (com.facetec.zoom.sdk, not served by any
 * registry). A session needs an initialised engine, which the stand-in never is, so none starts.
 */
package com.facetec.zoom.sdk

import android.app.Activity
import android.util.Log

object ZoomSessionActivity {
    @JvmStatic
    fun createAndLaunchZoomSession(activity: Activity, processor: ZoomFaceMapProcessor) {
        // This only logs, whatever the status: no screen opens and the processor is never called.
        Log.w("ZoomSessionActivity", "No session: the engine is ${ZoomSDK.getStatus(activity)}")
    }
}
