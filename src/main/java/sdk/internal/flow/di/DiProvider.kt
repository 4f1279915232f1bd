/*
 * Every private component is a lazy property, built on first use and then shared by all who ask
 * for it. The recording, liveness, country, resize, camera, session-start, session UI and stream
 * accessors instead build a new object on each call, over the shared lazy parts. The Rx components
 * get one of the disposables: document analysis gets documentDisposables, while recording and
 * liveness get viewModelDisposables.
 */
package sdk.internal.flow.di

import android.app.Application
import app.auth.poll.AuthPollContract
import app.auth.poll.AuthPoller
import app.auth.poll.AuthStarter
import app.data.documenttype.DocumentTypeSubmitter
import app.identity.store.IdentifierStore
import app.identity.view.ErrorUseCase
import app.identity.view.IdentifierHolder
import app.results.upload.UploadProgressTracker
import app.upload.DefaultSchedulerProvider
import app.upload.PresignedFormBuilder
import identification.document.analysis.DocumentAnalysisContract
import identification.document.analysis.DocumentAnalysisPresenter
import identification.document.analysis.DocumentAnalysisRequester
import identification.document.analysis.DocumentAnalysisStream
import identification.document.analysis.DocumentAnalysisTrigger
import identification.document.analysis.DocumentInformationFetcher
import identification.document.analysis.DocumentRequestContract
import identification.document.storage.DocumentAnalyzationStore
import io.reactivex.disposables.CompositeDisposable
import sdk.internal.flow.camera.processing.usecase.PrepareDataForUploadingUseCase
import sdk.internal.flow.camera.processing.usecase.ResizedBitmapUseCase
import sdk.internal.flow.countries.usecase.SetIssuingCountryUseCase
import sdk.internal.flow.identification.domain.config.PartnerInitializer
import sdk.internal.flow.identification.domain.usecase.CameraSessionController
import sdk.internal.flow.identification.domain.usecase.IdentificationSessionUiUseCase
import sdk.internal.flow.identification.domain.usecase.StartIdentificationSessionUseCase
import sdk.internal.flow.identification.navigation.controller.IdentificationSessionStore
import sdk.internal.flow.liveness.domain.usecase.CheckLivelinessUseCase
import sdk.internal.flow.recording.domain.usecase.RecordIdentificationUseCase
import sdk.internal.flow.results.domain.service.ErrorResponsePolicy
import sdk.internal.flow.results.domain.usecase.IdentificationStepsStateUiUseCase
import sdk.internal.flow.session.domain.usecase.StoreUserDetails

/**
 * Builds the flow's components for one view model and wires them to each other; each is made
 * once. The partner's components need partnerInitializer().initialize(...) first.
 */
class DiProvider(
    application: Application,
    private val settings: DiSettings,
    mainDisposables: CompositeDisposable,
    private val documentDisposables: CompositeDisposable,
    private val viewModelDisposables: CompositeDisposable
) {
    /**
     * settings.apiBaseUrl is read only when api is first used.
     */
    private val apiModule by lazy { ApiModule(settings.apiBaseUrl) }
    /**
     * A getter rather than a stored value: each access asks apiModule, which returns its single
     * lazily built service.
     */
    private val api get() = apiModule.apiService()
    private val schedulers by lazy { DefaultSchedulerProvider() }
    /**
     * One store is shared by errorUseCase and identifierHolder, so both work on the same data.
     */
    private val errorStore by lazy { IdentifierStore() }
    private val errorUseCase by lazy { ErrorUseCase(errorStore) }
    private val identifierHolder by lazy { IdentifierHolder(errorStore) }
    private val storeUserDetails by lazy { StoreUserDetails() }
    /**
     * partnerInitializer() and partnerInfoProvider() both return this one instance.
     */
    private val partnerInitializer by lazy { PartnerInitializer() }
    private val sessionStore by lazy { IdentificationSessionStore() }
    private val analyzationStore by lazy { DocumentAnalyzationStore() }
    private val analysisTrigger by lazy { DocumentAnalysisTrigger() }
    /**
     * One tracker serves both the upload use case, which sets step statuses, and
     * stepsStateUiUseCase.
     */
    private val uploadProgress by lazy { UploadProgressTracker() }
    private val stepsStateUiUseCase by lazy { IdentificationStepsStateUiUseCase(uploadProgress) }
    private val errorResponsePolicy by lazy { ErrorResponsePolicy() }
    /**
     * flowConfig() is read once, when this is first built, so the fetcher keeps whatever config
     * the initializer held at that moment; authPoll works the same way.
     */
    private val informationFetcher by lazy { DocumentInformationFetcher(api, partnerInitializer.flowConfig()) }
    private val authPoll by lazy { AuthPoller(partnerInitializer.flowConfig(), api, errorUseCase, schedulers) }
    /**
     * documentTypeSubmitter and the upload use case write to the same sessionStore that
     * identificationSessionStore() returns.
     */
    private val documentTypeSubmitter by lazy { DocumentTypeSubmitter(api, errorUseCase, sessionStore, schedulers) }
    private val prepareDataForUploadingUseCase by lazy {
        PrepareDataForUploadingUseCase(api, storeUserDetails, PresignedFormBuilder(), uploadProgress, sessionStore, errorUseCase)
    }
    /**
     * The requester and the presenter share documentDisposables, analyzationStore and
     * informationFetcher, so both see the same analysis state.
     */
    private val documentRequestContract by lazy {
        DocumentAnalysisRequester(documentDisposables, analyzationStore, informationFetcher, analysisTrigger, errorUseCase, schedulers)
    }
    private val documentAnalysisContract by lazy {
        DocumentAnalysisPresenter(documentDisposables, informationFetcher, analyzationStore, sessionStore, errorUseCase, schedulers)
    }

    fun apiModule() = apiModule

    fun schedulers() = schedulers

    fun handleErrorUseCase() = errorUseCase

    fun errorUiUseCase() = identifierHolder

    fun storeUserDetails() = storeUserDetails

    fun identificationStepsStateUIUseCase() = stepsStateUiUseCase

    fun identificationResultsService() = errorResponsePolicy

    /**
     * A new use case on each call, bound to viewModelDisposables; checkLivelinessUseCase() works
     * the same way.
     */
    fun recordIdentificationUseCase() = RecordIdentificationUseCase(api, storeUserDetails, errorUseCase, schedulers, viewModelDisposables)

    /** Makes the session's components now, on the caller's thread. */
    fun warmUpSessionComponents() {
        // Reading each lazy property runs its initializer and discards the value; errorUseCase
        // also builds errorStore, which identifierHolder then reuses.
        errorUseCase
        identifierHolder
        storeUserDetails
    }

    fun partnerInitializer() = partnerInitializer

    /**
     * The same object as partnerInitializer(), under a second name.
     */
    fun partnerInfoProvider() = partnerInitializer

    fun prepareDataForUploadingUseCase() = prepareDataForUploadingUseCase

    /**
     * ResizedBitmapUseCase keeps no state, so a new one per call acts like a shared one.
     */
    fun resizedBitmapUseCase() = ResizedBitmapUseCase()

    /**
     * A fresh AuthStarter and use case on each call, over the shared api, errorUseCase and
     * schedulers.
     */
    fun startIdentificationSessionUseCase() = StartIdentificationSessionUseCase(AuthStarter(api), errorUseCase, schedulers)

    fun documentTypeSubmitter() = documentTypeSubmitter

    fun setIssuingCountryUseCase() = SetIssuingCountryUseCase(api, errorUseCase, schedulers)

    /**
     * Each call returns a new controller, so a caller that needs one controller must keep the
     * instance.
     */
    fun cameraSessionController() = CameraSessionController()

    /**
     * Each call makes a new UI use case, but all of them wrap the same authPoll.
     */
    fun identificationSessionUIUseCase() = IdentificationSessionUiUseCase(authPoll)

    /**
     * An alias of identificationSessionUIUseCase(), so it also returns a new object on each call.
     */
    fun provideFlow() = identificationSessionUIUseCase()

    fun checkLivelinessUseCase() = CheckLivelinessUseCase(api, errorUseCase, schedulers, viewModelDisposables)

    fun identificationSessionStore() = sessionStore

    /** Makes the partner's components now, on the caller's thread. */
    fun warmUpPartnerComponents() {
        sessionStore
        analyzationStore
        // Building informationFetcher here also builds apiModule and reads flowConfig() at this
        // moment.
        informationFetcher
    }

    fun documentAnalyzationStore() = analyzationStore

    fun authPollContract(): AuthPollContract = authPoll

    fun documentRequestContract(): DocumentRequestContract = documentRequestContract

    fun documentAnalysisContract(): DocumentAnalysisContract = documentAnalysisContract

    /**
     * A new stream on each call, but all of them push into the one analysisTrigger that is also
     * passed to the requester.
     */
    fun documentAnalysisStream() = DocumentAnalysisStream(analysisTrigger)
}
