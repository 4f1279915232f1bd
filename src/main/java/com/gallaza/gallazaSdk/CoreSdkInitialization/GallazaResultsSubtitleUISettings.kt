package com.gallaza.gallazaSdk.CoreSdkInitialization

/**
 * The subtitle of the custom results layout: its text and whether it shows while loading, on
 * success and on error; when hidden it is made gone or invisible as set here, else left as it is.
 */
class GallazaResultsSubtitleUISettings {
    var loadingSubtitle = ""
    var successSubtitle = ""
    var errorSubtitle = ""
    var isVisibleOnLoading = true
    var isVisibleOnSuccess = true
    var isVisibleOnError = true
    var visibilitySetAsGone = false
    var visibilitySetAsInvisible = false
}
