/*
 * Contract for starting a document analysis request and watching its events; DiProvider supplies
 * DocumentAnalysisRequester for it.
 */
package identification.document.analysis

import io.reactivex.Observable
import sdk.internal.flow.camera.analysis.model.DocumentAnalysisEvent

interface DocumentRequestContract {
    fun getStates(): Observable<DocumentAnalysisEvent>

    fun requestDocumentAnalysis()
}
