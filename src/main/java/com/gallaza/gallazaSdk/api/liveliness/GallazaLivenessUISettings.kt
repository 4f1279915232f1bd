package com.gallaza.gallazaSdk.api.liveliness

/**
 * Look of the liveness check screens that the host app may customise.
 */
class GallazaLivenessUISettings
