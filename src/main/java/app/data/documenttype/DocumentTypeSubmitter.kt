/*
 * Records the chosen document type in the identification session store, then sends it to the
 * server whenever the store reports stored data. submitDocumentType prepares the store and writes
 * the type before it subscribes. Each emission of observeDataStored is mapped, in order through
 * concatMapSingle, to one sendDocumentType call wrapped in retryWhenError. On success the flow
 * controller is told about the selected type, if the request carries one, and the store is
 * cleared; errors go to errorUseCase. The subscription sits in the caller's CompositeDisposable,
 * so disposing that cancels pending work.
 */
package app.data.documenttype

import app.upload.SchedulerProvider
import app.identity.view.ErrorUseCase
import app.api.ApiService
import sdk.internal.flow.identification.navigation.controller.IdentificationSessionStore
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaUserFlowController
import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.networking.models.requestBodies.DocumentTypeRequest
import io.reactivex.disposables.CompositeDisposable

class DocumentTypeSubmitter(private val apiService: ApiService,
                            private val errorUseCase: ErrorUseCase,
                            private val storeIdentificationSessionData: IdentificationSessionStore,
                            private val rxJavaUtils: SchedulerProvider)
{
    /**
     * Also runs after every successful send, so the store is emptied once the request has gone
     * through.
     */
    fun clearSession()
    {
        storeIdentificationSessionData.clearData()
    }

    fun submitDocumentType(documentTypeClass: DocumentTypeClass,
                           documentTypeRequest: DocumentTypeRequest,
                           compositeDisposable: CompositeDisposable)
    {
        // The store is prepared and filled before the stored-data stream below is subscribed.
        storeIdentificationSessionData.prepareStorage()
        storeIdentificationSessionData.storeDocumentType(documentTypeClass)

        // Each emission of the stored session data sends the document type request
        compositeDisposable.add(storeIdentificationSessionData.observeDataStored()
                .subscribeOn(rxJavaUtils.ioScheduler)
                .observeOn(rxJavaUtils.getMainScheduler())
                .concatMapSingle {
                    apiService.sendDocumentType(documentTypeRequest)
                            .subscribeOn(rxJavaUtils.ioScheduler)
                            .retryWhenError(5, 1L, false)
                            .observeOn(rxJavaUtils.getMainScheduler())
                }
                .subscribeOn(rxJavaUtils.ioScheduler)
                .observeOn(rxJavaUtils.getMainScheduler())
                .subscribe({
                    // documentType may be null; the flow controller is only notified when it is
                    // set, but the session is cleared either way.
                    if (documentTypeRequest.documentType != null)
                    {
                        GallazaUserFlowController.onDocumentSelected(documentTypeRequest.documentType!!)
                    }
                    clearSession()
                },
                    {
                        errorUseCase.handleError(it)
                    }
                )
        )
    }
}
