package com.gallaza.gallazaSdk.core.ui.view

/**
 * The SDK's internal error state, as the activity observes it.
 */
enum class GallazaErrorInternalStateEnum
