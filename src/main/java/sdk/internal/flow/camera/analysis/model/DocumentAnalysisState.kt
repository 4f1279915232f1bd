package sdk.internal.flow.camera.analysis.model

import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass

/**
 * What the analysis dialog shows: the analysis going on, its failure, or its end with the
 * analysed document type.
 */
sealed class DocumentAnalysisState {
    object ShowAnalysisState : DocumentAnalysisState()
    object ErrorState : DocumentAnalysisState()
    /**
     * Only the dismiss state carries a document type; the other two states are shared instances
     * without data.
     */
    class DismissState(private val documentType: DocumentTypeClass) : DocumentAnalysisState() {
        fun documentType() = documentType
    }
}
