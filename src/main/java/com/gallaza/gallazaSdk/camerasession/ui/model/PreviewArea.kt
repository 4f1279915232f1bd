package com.gallaza.gallazaSdk.camerasession.ui.model

/**
 * The crop frame over the camera preview; the view model stores a [RectBounds] under this name.
 */
typealias PreviewArea = RectBounds
