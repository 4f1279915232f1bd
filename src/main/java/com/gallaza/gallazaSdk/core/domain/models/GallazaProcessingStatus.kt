package com.gallaza.gallazaSdk.core.domain.models

/**
 * The API's processing status of an identification.
 */
enum class GallazaProcessingStatus(val status: String) {
    /**
     * status is the API's string for the value and matches the constant's name.
     */
    PROCESSING("PROCESSING"),
    FINISHED("FINISHED")
}
