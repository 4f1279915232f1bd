package com.gallaza.idenfysdk.core.ui.uihelpers

/**
 * The size of the camera preview view on screen, in pixels.
 */
data class CameraViewSize(val width: Int, val height: Int)
