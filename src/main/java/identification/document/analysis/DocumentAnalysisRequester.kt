/*
 * Fetches document information each time DocumentAnalysisTrigger emits and records the outcome in
 * DocumentAnalyzationStore. A response without a front processing id sets the pending flag, which
 * the presenter reads, and emits Retry. A response with an id clears the flag and emits Completed.
 * Requesting goes out first, synchronously, so subscribers must attach to getStates before calling
 * requestDocumentAnalysis.
 */
package identification.document.analysis

import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentDataAfterAnalyzation
import sdk.internal.flow.camera.analysis.model.DocumentAnalysisEvent
import identification.document.storage.DocumentAnalyzationStore
import app.identity.view.ErrorUseCase
import app.upload.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

/***
 * This class serves as an pending document requester, for storing, and requesting.
 */
internal class DocumentAnalysisRequester(
        private val identificationSessionDisposable: CompositeDisposable,
        private val storeDocumentAnalyzationData: DocumentAnalyzationStore,
        private val getDocumentInformationAfterAnalyzationUseCase: DocumentInformationFetcher,
        private val observeWhenToCreateDocumentAnalysisRequestUseCase: DocumentAnalysisTrigger,
        private val errorUseCase: ErrorUseCase,
        private val rxJavaUtils: SchedulerProvider
) : DocumentRequestContract {
    /**
     * Holds no replay, so events sent before a subscriber attaches are lost.
     */
    private val states: PublishSubject<DocumentAnalysisEvent> = PublishSubject.create()
    override fun getStates() = states
    /**
     * Stores the received front processing id and emits the outcome
     */
    private fun handleAnalyzation(data: DocumentDataAfterAnalyzation) {
        storeDocumentAnalyzationData.saveFrontProcessingId(data.frontProcessingId)
        storeDocumentAnalyzationData.clearData()
        storeDocumentAnalyzationData.saveFrontProcessingId(data.frontProcessingId)
        // A null id marks the request pending and asks for a retry; a non-null id clears pending and
        // completes.
        if (data.frontProcessingId == null) {
            storeDocumentAnalyzationData.setRequestPending(true)
            states.onNext(DocumentAnalysisEvent.Retry)
        } else {
            storeDocumentAnalyzationData.setRequestPending(false)
            states.onNext(DocumentAnalysisEvent.Completed)
        }
    }
    /**
     * Requests the document information each time the trigger emits
     */
    override fun requestDocumentAnalysis() {
        states.onNext(DocumentAnalysisEvent.Requesting)
        // Each trigger emission starts its own fetch via flatMapSingle, so fetches can overlap and
        // each result is handled in arrival order on the main scheduler.
        val observable = observeWhenToCreateDocumentAnalysisRequestUseCase.observe()
                .subscribeOn(rxJavaUtils.ioScheduler)
                .flatMapSingle {
                    getDocumentInformationAfterAnalyzationUseCase.fetchDocumentInformation()
                            .subscribeOn(rxJavaUtils.ioScheduler)
                }
                .observeOn(rxJavaUtils.mainScheduler)
        // Errors pass through retryWhenError before reaching the error use case; the subscription
        // lives in the session-wide disposable, so clearing that composite stops listening to the
        // trigger.
        identificationSessionDisposable.add(observable.retryWhenError(5, 2L, false)
                .subscribe({ handleAnalyzation(it) }, { errorUseCase.handleError(it) })
        )
    }

}
