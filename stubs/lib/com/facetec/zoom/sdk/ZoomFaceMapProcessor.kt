/*
 * Stand-in for the face liveness engine's face map hand-over (com.facetec.zoom.sdk, not served by
 * any registry): a finished session's face map goes to the processor, which checks it.
 */
package com.facetec.zoom.sdk

interface ZoomFaceMapProcessor {
    fun processFaceMap(faceMap: ByteArray)
}
