package app.identification.results.mapper

import com.gallaza.gallazaSdk.core.domain.models.GallazaProcessingStatus

/**
 * The API's processing status, ignoring case; an unknown or missing one is still processing.
 */
object ProcessingStatusMapper {
    /**
     * A null status matches nothing, since equals with a null argument is false, so it maps to
     * PROCESSING.
     */
    fun map(processingStatus: String?): GallazaProcessingStatus =
        GallazaProcessingStatus.values().firstOrNull { it.status.equals(processingStatus, ignoreCase = true) }
            ?: GallazaProcessingStatus.PROCESSING
}
