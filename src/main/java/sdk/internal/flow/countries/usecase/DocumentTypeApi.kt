/*
 * One API request yields one list. Names the partner lists but the API map or the enum lacks are
 * skipped without an error.
 */
package sdk.internal.flow.countries.usecase

import app.api.ApiService
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeEnum
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import io.reactivex.Single

/**
 * Loads the API's document types with their steps and keeps the partner's, in the partner's order.
 */
class DocumentTypeApi(private val apiService: ApiService) {
    /**
     * The result follows partnerInfo.documents, not the API map; with partner documents [ID_CARD,
     * PASSPORT] and API types holding only PASSPORT, the list has one entry.
     */
    fun documentTypes(partnerInfo: PartnerInfo): Single<List<DocumentTypeClass>> = apiService.getDocumentTypes().map { types ->
        partnerInfo.documents.mapNotNull { name ->
            val steps = types[name] ?: return@mapNotNull null
            val type = DocumentTypeEnum.values().firstOrNull { it.name == name } ?: return@mapNotNull null
            // Both step lists start as separate copies of the API's steps, so changing one does
            // not change the other.
            DocumentTypeClass(type, steps.toMutableList(), steps.toMutableList())
        }
    }
}
