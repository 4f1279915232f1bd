package com.gallaza.idenfysdk.core.models.documentTypeData

/**
 * The server's analysis of the document's front photo: the type it found and that type's steps.
 */
class DocumentDataAfterAnalyzation(
    val frontProcessingId: String?,
    val identificationSteps: List<String>?,
    val documentType: String?
)
