package sdk.internal.flow.identification.navigation.controller

import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * The identification session's document: the type stored to be sent to the API (or set directly
 * in the analysis flow), the analysed type, the outcome of each photo upload, and the document
 * camera's requests for the current type.
 */
class IdentificationSessionStore {
    private var documentTypeClass: DocumentTypeClass? = null
    private var analyzedDocumentType: DocumentTypeClass? = null
    /**
     * This is a var because prepareStorage swaps in a new subject; subscribers to the old one
     * receive nothing more and must observe again.
     */
    private var dataStored = BehaviorSubject.create<DocumentTypeClass>()
    /**
     * There is no replay: only upload results sent after subscribing arrive.
     */
    private val uploads = PublishSubject.create<Boolean>()

    /** Emits the document type each time the document camera is to be opened or refreshed for it. */
    val documentCamera: PublishSubject<DocumentTypeClass> = PublishSubject.create()

    fun prepareStorage() {
        dataStored = BehaviorSubject.create()
    }

    fun storeDocumentType(documentType: DocumentTypeClass) {
        // The type is kept, and also replayed to current and later observers of dataStored.
        documentTypeClass = documentType
        dataStored.onNext(documentType)
    }

    fun observeDataStored(): Observable<DocumentTypeClass> = dataStored

    // The stored type has been sent: nothing is left to send, and the session keeps its document.
    fun clearData() = prepareStorage()

    fun setDocumentType(documentType: DocumentTypeClass) {
        // Unlike storeDocumentType, this emits nothing on dataStored.
        documentTypeClass = documentType
    }

    fun getDocumentTypeClass(): DocumentTypeClass? = documentTypeClass

    fun onPhotoUploaded(uploaded: Boolean) {
        uploads.onNext(uploaded)
    }

    /** Emits whether each photo upload from now on succeeded. */
    fun observeUploads(): Observable<Boolean> = uploads

    fun openDocumentCamera() = refreshSteps()

    fun refreshSteps() {
        // Nothing is emitted while no document is set.
        documentTypeClass?.let(documentCamera::onNext)
    }

    fun setAnalyzedDocumentType(documentType: DocumentTypeClass) {
        analyzedDocumentType = documentType
        documentTypeClass = documentType
    }

    fun resetAnalysis() {
        analyzedDocumentType = null
    }

    /** After recreation, the analysed type (if any) is the session's document again. */
    fun restoreState() {
        analyzedDocumentType?.let { documentTypeClass = it }
    }

    fun clearDocument() {
        documentTypeClass = null
    }

    /**
     * The document camera and upload subjects are kept, so their subscribers stay attached across
     * a session clear.
     */
    fun clearSession() {
        clearDocument()
        resetAnalysis()
        prepareStorage()
    }
}
