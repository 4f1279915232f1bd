/*
 * Turns a finished session upload into a document-ready or error state for the analysis screen.
 * uploadBitmap waits for a successful upload from the session store, then polls
 * DocumentInformationFetcher a bounded number of times. Each response notifies
 * DocumentAnalyzationStore and reaches handleAnalyzation if its id is new or the store is
 * finished. That method saves the front processing id, checks the steps, type and session document
 * class, and pushes a DismissState or ErrorState through the states subject. Callers must
 * subscribe to getStates before uploadBitmap, because the subject replays nothing.
 */
package identification.document.analysis

import android.annotation.SuppressLint
import android.graphics.Bitmap
import sdk.internal.flow.camera.analysis.model.DocumentAnalysisState
import identification.document.storage.DocumentAnalyzationStore
import sdk.internal.flow.identification.navigation.controller.IdentificationSessionStore
import app.identity.view.ErrorUseCase
import app.upload.SchedulerProvider
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentDataAfterAnalyzation
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeEnum
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

internal class DocumentAnalysisPresenter(
        private val identificationSessionCompositeDisposable: CompositeDisposable,
        private val getDocumentInformationAfterAnalyzationUseCase: DocumentInformationFetcher,
        private val storeDocumentAnalyzationData: DocumentAnalyzationStore,
        private val storeIdentificationSessionData: IdentificationSessionStore,
        private val handleErrorUseCase: ErrorUseCase,
        private val rxJavaUtils: SchedulerProvider
) : DocumentAnalysisContract {
    /**
     * Poll results are emitted here on the main scheduler, while ShowAnalysisState goes out on the
     * caller's thread.
     */
    private val states: PublishSubject<DocumentAnalysisState> = PublishSubject.create()
    override fun getStates() = states

    /**
     * Waits for the session upload, then polls the document analysis results
     */
    @SuppressLint("LongLogTag")
    override fun uploadBitmap(bitmap: Bitmap) {
        // Sent before any waiting starts, so the screen shows progress even if no upload succeeds.
        states.onNext(DocumentAnalysisState.ShowAnalysisState)

        // The chain joins the session-wide disposable, so clearing that composite cancels both
        // waiting and polling; each true upload emission starts its own poll run through flatMap.
        identificationSessionCompositeDisposable.add(
                storeIdentificationSessionData.observeUploads()
                        .filter { it }
                        .delay(3, TimeUnit.SECONDS, rxJavaUtils.ioScheduler)
                        .map { it && !storeDocumentAnalyzationData.isPending() }
                        .flatMap {
                            // Only a successful upload gets here. The mapped Boolean is ignored:
                            // the request stays pending until the server has the front
                            // (DocumentAnalysisRequester), and the analysis is polled for then.
                            observeDocumentInformation()
                        }
                        .observeOn(rxJavaUtils.mainScheduler)
                        .doOnNext {
                            // Runs for every poll response, before the filter below, so the store
                            // also sees responses that are then dropped.
                            storeDocumentAnalyzationData.onDocumentInformationReceived()
                        }
                        .filter {
                            // Drops repeats of an id already saved: if poll one returns id A,
                            // handleAnalyzation saves A, and poll two returning A is dropped
                            // unless the store reports finished.
                            !storeDocumentAnalyzationData.isStored(it.frontProcessingId) || storeDocumentAnalyzationData.isFinished()
                        }
                        .subscribeOn(rxJavaUtils.ioScheduler)
                        .subscribe({ handleAnalyzation(it) }, { handleErrorUseCase.handleError(it) })
        )
    }

    /**
     * Keeps on getting the document information, a poll interval apart, at most pollAttempts times
     */
    private fun observeDocumentInformation(): Observable<DocumentDataAfterAnalyzation> {
        // Each fetch completes, then repeatWhen resubscribes one second later; take stops after
        // ten results, so a run makes at most ten requests with about nine seconds of delay
        // between them, beyond the fetch time.
        return getDocumentInformationAfterAnalyzationUseCase.fetchDocumentInformation()
                .toObservable()
                .subscribeOn(rxJavaUtils.ioScheduler)
                .repeatWhen { it.delay(1, TimeUnit.SECONDS, rxJavaUtils.ioScheduler) }
                .take(pollAttempts.toLong())
    }

    companion object {
        private const val pollAttempts = 10
    }

    private fun handleAnalyzation(analyzation: DocumentDataAfterAnalyzation) {
        // A finished store ends the flow with an error state without saving the id.
        if (storeDocumentAnalyzationData.isFinished()) {
            emitFailure()
            return
        }

        // Saving data
        storeDocumentAnalyzationData.saveFrontProcessingId(analyzation.frontProcessingId)

        // Retrieving from previously stored data
        val identificationSteps = analyzation.identificationSteps
        // Read only as a gate: the emitted class is built anew from the analysis type.
        val documentTypeClass = storeIdentificationSessionData.getDocumentTypeClass()
        // Matched by enum name text, so an unknown or null type gives null and therefore an error.
        val documentTypeEnum = DocumentTypeEnum.values().firstOrNull { it.toString() == analyzation.documentType }

        if (identificationSteps != null && documentTypeClass != null && documentTypeEnum != null) {
            // Remove front step from document's steps
            val steps = identificationSteps.filter { it != Step.FRONT.toString() }
            emitDocumentReady(steps, documentTypeClass, documentTypeEnum, identificationSteps)
            return
        } else {
            emitFailure()
            return
        }
    }

    private fun emitFailure() {
        states.onNext(DocumentAnalysisState.ErrorState)
    }

    private fun emitDocumentReady(
            stepsWOFront: List<String>,
            documentTypeClass: DocumentTypeClass,
            documentTypeEnum: DocumentTypeEnum,
            steps: List<String>
    ) {
        val documentTypeClass = DocumentTypeClass(
                type = documentTypeEnum,
                steps = stepsWOFront.toMutableList(),
                originalStepList = steps.toMutableList()
        )
        documentTypeClass.originalStepList = steps.toMutableList()
        states.onNext(DocumentAnalysisState.DismissState(documentTypeClass))
    }
}
