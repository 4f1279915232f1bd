/*
 * Requests the document analysis result from the API, passing the session token from the flow
 * configuration.
 */
package identification.document.analysis

import app.api.ApiService
import sdk.internal.flow.identification.domain.config.FlowConfig
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentDataAfterAnalyzation
import io.reactivex.Single

internal class DocumentInformationFetcher(
        private val apiService: ApiService,
        private val flowConfig: FlowConfig
) {
    fun fetchDocumentInformation(): Single<DocumentDataAfterAnalyzation> {
        // The token is read at each call, not at construction.
        val token = flowConfig.gallazaSettings.token
        return apiService.getDocumentDataAfterAnalyzation(token)
    }
}
