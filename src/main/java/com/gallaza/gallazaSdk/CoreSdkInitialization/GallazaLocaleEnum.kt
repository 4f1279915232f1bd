package com.gallaza.gallazaSdk.CoreSdkInitialization

/**
 * The languages that the SDK ships strings for, by locale code.
 */
enum class GallazaLocaleEnum(val locale: String) {
    EN("en")
}
