/*
 * Stand-in for the optional doc-scanning module (com.gallaza.docscanning): the name under which a
 * document type's templates would be found for a country.
 */
package com.gallaza.docscanning.helpers

import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeEnum

class DocumentTypeTemplateFormatter {
    fun getPathForSearchingADocument(documentType: DocumentTypeEnum, country: String): String =
        country + "_" + documentType.name.lowercase()
}
