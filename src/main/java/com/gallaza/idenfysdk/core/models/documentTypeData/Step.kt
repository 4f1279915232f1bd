package com.gallaza.idenfysdk.core.models.documentTypeData

/**
 * An identification step; jsonName is the name the API uses for it.
 */
enum class Step(val jsonName: String) {
    /**
     * jsonName matches the enum name for every entry, so name and jsonName give the same string.
     */
    FRONT("FRONT"),
    BACK("BACK"),
    FACE("FACE"),
    LIVENESS("LIVENESS"),
    PASSPORT_COVER("PASSPORT_COVER"),
    UTILITY_BILL("UTILITY_BILL"),
    SECOND_UTILITY_BILL("SECOND_UTILITY_BILL")
}
