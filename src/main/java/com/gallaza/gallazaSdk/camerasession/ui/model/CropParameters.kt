package com.gallaza.gallazaSdk.camerasession.ui.model

/**
 * The part of the preview to keep, in preview pixels along the camera sensor's axes (before the
 * photo is rotated upright). A zero width or height keeps the whole photo.
 */
data class CropParameters(
    var left: Int = 0,
    var top: Int = 0,
    var width: Int = 0,
    var height: Int = 0
)
