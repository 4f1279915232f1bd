/*
 * Holds the state of one identification flow across its camera screens: it loads partner and
 * country data, tracks the chosen document type and its current step, crops and uploads photos,
 * and turns results into LiveData values and one-shot events for the views. setupViewModel must
 * run first; its initial load wires most use cases in initPartnerUseCases, so nearly every other
 * method needs that load to have succeeded. Step changes go through navigateNext, and face photos
 * travel through two combined Rx subjects before upload. onCleared releases the disposables, the
 * coroutine job and the doc scanning repository.
 */
package app.photo

import identification.document.storage.DocumentAnalyzationStore
import identification.document.analysis.DocumentAnalysisContract
import identification.document.analysis.DocumentRequestContract
import sdk.internal.flow.camera.analysis.model.DocumentAnalysisEvent
import sdk.internal.flow.camera.analysis.model.DocumentAnalysisState
import sdk.internal.flow.camera.processing.usecase.BitmapProcessor
import sdk.internal.flow.camera.processing.usecase.CameraControls
import sdk.internal.flow.camera.processing.usecase.PrepareDataForUploadingUseCase
import sdk.internal.flow.camera.processing.usecase.ResizedBitmapUseCase
import sdk.internal.flow.countries.usecase.DocumentTypeApi
import sdk.internal.flow.countries.usecase.FormatedCountriesUseCase
import sdk.internal.flow.countries.usecase.InitialDataSource
import sdk.internal.flow.countries.usecase.SetIssuingCountryUseCase
import sdk.internal.flow.di.DiProvider
import sdk.internal.flow.di.DiSettings
import app.data.documenttype.DocumentTypeSubmitter
import app.ui.variant.SealedOption
import app.identity.view.ErrorUseCase
import app.identity.view.IdentifierHolder
import sdk.internal.flow.events.tracking.EventTracker
import sdk.internal.flow.identification.domain.config.FlowConfig
import sdk.internal.flow.identification.domain.usecase.CameraSessionController
import sdk.internal.flow.identification.domain.usecase.IdentificationSessionUiUseCase
import sdk.internal.flow.identification.domain.usecase.StartIdentificationSessionUseCase
import sdk.internal.flow.identification.navigation.controller.IdentificationSessionStore
import sdk.internal.flow.liveness.domain.model.CombinedCaptureState
import sdk.internal.flow.liveness.domain.usecase.CheckLivelinessUseCase
import app.api.ApiService
import sdk.internal.flow.recording.domain.usecase.RecordIdentificationUseCase
import sdk.internal.flow.results.domain.service.ErrorResponsePolicy
import app.auth.poll.AuthPollContract
import sdk.internal.flow.results.domain.usecase.IdentificationStepsStateUiUseCase
import sdk.internal.flow.results.mapper.RetakeStepsMapper
import sdk.internal.flow.session.domain.usecase.AuthTokenUseCase
import sdk.internal.flow.session.domain.usecase.CountriesRemoteUseCase
import sdk.internal.flow.session.domain.usecase.DeviceTypeUseCase
import sdk.internal.flow.session.domain.usecase.DocumentCountryUseCase
import sdk.internal.flow.session.domain.usecase.InitialLoadingUseCase
import sdk.internal.flow.session.domain.usecase.StoreUserDetails
import sdk.internal.flow.session.model.loading.InitialLoadingResult
import sdk.internal.flow.session.model.steps.DocumentStepsManager
import app.upload.ErrorMapper
import app.upload.ResourceManager
import app.upload.SingleEventLiveData
import app.analysis.AnalysisResult
import app.resource.ResourceState
import app.result.ResultWithFlag

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

import com.gallaza.docscanning.docScanningRepo.DocScanningRepository
import com.gallaza.docscanning.docScanningRepo.DocScanningRepositoryProvider
import com.gallaza.docscanning.helpers.DocumentTypeTemplateFormatter
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaUserFlowController
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.RetakeSteps
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.camerasession.ui.model.CameraOverlayState
import com.gallaza.gallazaSdk.camerasession.ui.model.CameraResetState
import com.gallaza.gallazaSdk.camerasession.ui.model.CameraUiState
import com.gallaza.gallazaSdk.camerasession.ui.model.CropParameters
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoResetState
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoToCroppingType
import com.gallaza.gallazaSdk.camerasession.ui.model.PreviewArea
import com.gallaza.gallazaSdk.core.domain.models.GallazaProcessingStatus
import com.gallaza.gallazaSdk.countriesselection.ui.model.CountryEnum
import com.gallaza.gallazaSdk.countriesselection.ui.model.CountryItem
import com.gallaza.gallazaSdk.uicomponents.uploadviewcropping.InstaCropperView
import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallaza.idenfysdk.core.extensions.livedataextensions.Event
import com.gallaza.idenfysdk.core.extensions.livedataextensions.ForegroundBackgroundListener
import com.gallaza.idenfysdk.core.extensions.livedataextensions.default_
import com.gallaza.idenfysdk.core.internal.settings.GallazaInternalSettings
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeEnum
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.networking.Resource
import com.gallaza.idenfysdk.core.networking.Status
import com.gallaza.idenfysdk.core.networking.models.requestBodies.AuthTokenRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.CountrySetRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.DocumentTypeRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.LivenessCheck
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize

import io.fotoapparat.result.BitmapPhoto
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.CoroutineContext

/**
 * Also acts as a CoroutineScope, so every bare launch in this class runs under supervisorJob on
 * the main dispatcher and is cancelled by onCleared.
 */
class CameraSessionViewModel(application: Application) : AndroidViewModel(application), CoroutineScope {

    //<editor-fold desc="Coroutine settings">
    private val supervisorJob = SupervisorJob()
    /**
     * With a SupervisorJob, a failure in one launched coroutine does not cancel its siblings;
     * Dispatchers.Main means launched work runs on the UI thread unless it switches context
     * itself, as captureAndCrop does for cropping.
     */
    override val coroutineContext: CoroutineContext get() = supervisorJob + Dispatchers.Main
    /**
     * Built from the same job as this class's own context, so the scope handed to
     * prepareDataForUploadingUseCase is cancelled together with it in onCleared.
     */
    private val scope = CoroutineScope(coroutineContext)
    //</editor-fold>

    private lateinit var initialLoadingUseCase: InitialLoadingUseCase
    /**
     * Use cases are assigned in two waves: initUseCases sets the session-wide ones during
     * setupViewModel, and initPartnerUseCases sets the rest after the initial load succeeds;
     * reading a lateinit one before its wave throws UninitializedPropertyAccessException.
     */
    private lateinit var setDeviceTypeUseCase: DeviceTypeUseCase
    private lateinit var getFormatedCountriesUseCase: FormatedCountriesUseCase
    private lateinit var errorUiUseCase: IdentifierHolder
    private lateinit var startIdentificationSessionToAPIUseCase: StartIdentificationSessionUseCase
    private lateinit var handleErrorUseCase: ErrorUseCase
    lateinit var identificationResultsService: ErrorResponsePolicy
    private var documentAnalysisStreamUseCase: DocumentRequestContract? = null
    private lateinit var prepareDataForUploadingUseCase: PrepareDataForUploadingUseCase
    private lateinit var getResizedBitmapUseCase: ResizedBitmapUseCase
    private lateinit var setDocumentTypeToAPIUseCase: DocumentTypeSubmitter
    private lateinit var setIssuingCountryToAPIUseCase: SetIssuingCountryUseCase
    var identificationSessionUiController: CameraSessionController? = null
        private set
    lateinit var identificationSessionUIUseCase: IdentificationSessionUiUseCase
    lateinit var getIdentificationStepsStateUIUseCase: IdentificationStepsStateUiUseCase
    private lateinit var storeUserDetails: StoreUserDetails
    private lateinit var checkLivelinessUseCase: CheckLivelinessUseCase
    /**
     * Assigned in initPartnerUseCases just before handleInitialViewState, which dereferences it
     * when restoring a recreated flow; null until then.
     */
    var cameraNavigator: IdentificationSessionStore? = null
        private set
    lateinit var storeDocumentAnalyzationData: DocumentAnalyzationStore
    var flowCoordinator: FlowConfig? = null
        private set
    var stepsStateController: AuthPollContract? = null
        private set
    lateinit var getDocumentAnalysisAfterInitialUseCase: DocumentAnalysisContract
    private var recordIdentificationUseCase: RecordIdentificationUseCase? = null
    /**
     * Created only when the doc scanning repository exists, so every call on it goes through a
     * safe call and is skipped otherwise.
     */
    private var authTokenUseCase: AuthTokenUseCase? = null
    lateinit var diProvider: DiProvider
    private lateinit var documentStepsManager: DocumentStepsManager

    /**
     * Acquired in setDocumentTypeNow for each chosen document and released in onCleared.
     */
    private val resourceManager = ResourceManager(getApplication())
    private val retakeStepsMapper = RetakeStepsMapper()
    var foregroundBackgroundListener = ForegroundBackgroundListener()
        private set
    var appInBackgroundMediator = MediatorLiveData<Boolean>()
        private set
    /**
     * True only after the first setupViewModel call on this instance; any later call sets it back
     * to false before returning early.
     */
    var isInitialized = false
        private set
    /**
     * Non-null once setupViewModel has initialised this instance; it serves only as a flag so that
     * an activity recreated over the same view model does not rebuild the dependencies or reload
     * data.
     */
    private var initMarker: Any? = null
    /**
     * Written on every setupViewModel call and read in initPartnerUseCases to choose between
     * starting a fresh session and restoring the navigator's state.
     */
    private var isRecreated = false

    var currentStepLiveData = MutableLiveData<CurrentStepUIViewModel>()
        private set
    var currentDocumentType: DocumentTypeClass? = null
        private set
    var partnerInfo: PartnerInfo? = null
    var errorLiveData = MutableLiveData<GallazaError>()
        private set
    var authenticationResult: AuthenticationResultResponseInternal? = null
    var authenticationResultResponseLiveData =
        MutableLiveData<Resource<AuthenticationResultResponseInternal>>()
        private set
    /**
     * Keeps only results whose processing status is FINISHED, compared ignoring case; later
     * unfinished emissions leave it untouched.
     */
    var lastAuthenticationResult: AuthenticationResultResponseInternal? = null
    var authenticationResultData = MutableLiveData<AuthenticationResultResponseInternal>()
        private set
    private val errorMediator = MediatorLiveData<GallazaError>()
    var isProcessing = false

    val documentAnalysisState = MutableLiveData<DocumentAnalysisState>()
    val documentAnalysisEvent = SingleEventLiveData<DocumentAnalysisEvent>()
    private val photoResultLiveData = MutableLiveData<ResourceState<AnalysisResult>>()
    private val photoUriLiveData = MutableLiveData<Uri>()

    /**
     * Counters for canRetryDocumentCapture and canRetryFaceCapture; each wraps back to 0 when its
     * limit is reached.
     */
    private var documentRetryCount = 0
    private var faceRetryCount = 0

    /**
     * Zero-sized until the view sets it; processPhoto, processSavedFacePhoto and
     * createBitmapCallback copy its current value into each AnalysisResult.
     */
    var cameraPreviewArea = PreviewArea(0, 0, 0, 0)
    private val cameraController = CameraControls()
    private val bitmapProcessor = BitmapProcessor()
    private val cameraUiStateLiveData = MutableLiveData<CameraUiState>()
    /**
     * Set by the view; processSavedFacePhoto and getSavedCameraPhotoBytes do nothing with it while
     * it is null.
     */
    private var savedPhoto: BitmapPhoto? = null
    /**
     * Must be set before processSavedFacePhoto runs with a saved photo, since it is passed on for
     * cropping that photo.
     */
    lateinit var savedCameraPreviewSize: CameraViewSize

    private var documentTypesLiveData = MutableLiveData<List<DocumentTypeClass>>()
    private val countriesLiveData = MutableLiveData<Resource<List<CountryItem>>>()
    /**
     * Points at the live data held by InitialAgreementViewModel's companion, so the country
     * selected in loadInitialData is also seen by that view model.
     */
    private var selectedCountryLiveData = app.agreement.viewmodel.InitialAgreementViewModel.selectedCountryLiveData

    /**
     * Loading while the initial load runs and success once it finishes; a failed load leaves it at
     * loading and reports through handleErrorUseCase instead.
     */
    var initialLoadingResult = MediatorLiveData<Resource<InitialLoadingResult>>()
        private set
    private val documentCaptureLiveData = MutableLiveData<Boolean>()
    private val cameraReadyLiveData = MutableLiveData<Boolean>()
    private val photoUploadedLiveData = MutableLiveData<Boolean>()
    private var progressLiveData = MutableLiveData<Boolean>()
    var navigationEventLiveData = MutableLiveData<Event<SealedOption>>()
        private set
    private val loadingOverlayLiveData = MutableLiveData<Boolean>()
    private val photoRetakeLiveData = MutableLiveData<Boolean>()
    val shouldNavigateLiveData = MutableLiveData<Boolean>()
    /**
     * Starts at false so observers see the flash off before the view reports any change.
     */
    private val flashLiveData = MutableLiveData<Boolean>().default_(false)
    var documentAnalysisFinishedLiveData = MutableLiveData<Boolean>()
        private set
    private var lastFragmentTag: String? = null

    val initialFragmentEvent = SingleEventLiveData<Boolean>()
    val returnToInitialFragmentEvent = SingleEventLiveData<Boolean>()
    val retakeDocumentEvent = SingleEventLiveData<Boolean>()
    val faceCaptureLiveData = MutableLiveData<Boolean>()
    val navigateToDocScanningEvent = SingleEventLiveData<Boolean>()
    val instructionsEvent = SingleEventLiveData<Boolean>()
    val fragmentVisibleEvent = SingleEventLiveData<Boolean>()
    var navigateBackEvent = SingleEventLiveData<Boolean>()
        private set
    val captureEnabledEvent = SingleEventLiveData<Boolean>()
    val navigateToDocumentCameraEvent = SingleEventLiveData<Boolean>()
    var sameDocumentStepEvent = SingleEventLiveData<Boolean>()
        private set
    val navigateToFaceCameraEvent = SingleEventLiveData<Boolean>()
    val faceCaptureStartEvent = SingleEventLiveData<Boolean>()
    var navigateToResultsEvent = SingleEventLiveData<Boolean>()
        private set
    var documentSelectionEvent = SingleEventLiveData<Boolean>()
        private set
    val exitEvent = SingleEventLiveData<Boolean>()
    val retryAnalysisEvent = SingleEventLiveData<Boolean>()
    val cameraLoadingEvent = MutableLiveData<Boolean>()

    lateinit var sdkSettings: GallazaSettings
    var internalSettings = GallazaInternalSettings()
        private set
    lateinit var apiService: ApiService
    private var docScanningRepository: DocScanningRepository? = null

    /**
     * Disposable groups with separate lifetimes: documentDisposables is cleared for each new
     * document in clearDocumentState, combinedDisposables on each observeDocumentAnalysis, and all
     * four are disposed in onCleared; the first three are also handed to DiProvider.
     */
    private var mainDisposables = CompositeDisposable()
    var documentDisposables = CompositeDisposable()
        private set
    private val viewModelDisposables = CompositeDisposable()
    private val combinedDisposables = CompositeDisposable()

    /**
     * Cropped face results and the upload flag; observeDocumentAnalysis combines them, so a face
     * photo is uploaded only once both have emitted.
     */
    private var photoResultSubject: PublishSubject<AnalysisResult> = PublishSubject.create()
    private var retakeSubject: PublishSubject<Boolean> = PublishSubject.create()
    /**
     * Read when a photo is cropped rather than when it was taken; face results go to the subject
     * only while it is true.
     */
    var isFaceFlowStarted = false
    /**
     * Replaced on each observeDocumentAnalysis; captureAndCrop pushes face results into the
     * subject only while this observer exists and is not disposed.
     */
    private var photoResultObserver: DisposableObserver<AnalysisResult>? = null

    // The doc scanning module is optional and is used only when it is present on the classpath.
    private fun createDocScanningRepository(application: Application): DocScanningRepository? {
        // Class.forName throws before the provider is referenced, so without the module the
        // exception is caught, null is returned and docScanningRepository stays null.
        return try {
            Class.forName("com.gallaza.docscanning.docScanningRepo.DocScanningRepositoryProvider")
            DocScanningRepositoryProvider.getInstance(application.applicationContext)
        } catch (e: ClassNotFoundException) {
            null
        }
    }

    /**
     * Order matters: diProvider must exist before apiService is taken from it, and apiService,
     * docScanningRepository and internalSettings must be set before initUseCases, which passes
     * them on and stores the user details.
     */
    private fun initializeSettings(settings: GallazaSettings, internalSettings: GallazaInternalSettings) {
        this.sdkSettings = settings
        // Receives the same three disposable groups that onCleared later disposes.
        diProvider = DiProvider(getApplication(), DiSettings.DEFAULT, mainDisposables, documentDisposables, viewModelDisposables)
        docScanningRepository = createDocScanningRepository(getApplication())
        this.internalSettings = internalSettings

        apiService = diProvider.apiModule().apiService()

        initUseCases(getApplication(), settings)

        // Runs last, after the use cases are built; string lookups made after it use the custom
        // locale.
        applyCustomLocale(settings)
    }

    /**
     * Chooses the first screen once partner data is known. Fresh start with the agreement screen:
     * only the device type is sent and that screen drives the rest. Fresh start without it: the
     * device type is sent and the session starts at once. After recreation the navigator restores
     * its state and refreshes its steps, except when the agreement screen is enabled but still
     * open, where nothing happens.
     */
    private fun handleInitialViewState(recreated: Boolean) {
        if (!recreated) {
            setDeviceType()
        }

        if (sdkSettings.setupAgreementFragment) {
            if (!recreated || !internalSettings.isInitialViewClosed) {
                return
            }
            cameraNavigator!!.restoreState()
            cameraNavigator!!.refreshSteps()
        } else {
            if (!recreated) {
                startIdentificationSession()
                return
            }
            cameraNavigator!!.restoreState()
            cameraNavigator!!.refreshSteps()
        }
    }

    private fun setDeviceType() {
        setDeviceTypeUseCase.setDeviceType()
    }

    /**
     * Builds the use cases that need no partner data; user details are stored before the countries
     * and document-country use cases that take storeUserDetails are created.
     */
    private fun initUseCases(application: Application, settings: GallazaSettings) {
        handleErrorUseCase = diProvider.handleErrorUseCase()
        getFormatedCountriesUseCase = FormatedCountriesUseCase(EventTracker)
        storeUserDetails = diProvider.storeUserDetails()
        storeUserDetails.store(settings, internalSettings)
        val initialDataSource = InitialDataSource(application, settings.isDesignV2FlowEnabled)
        val countriesRemoteUseCase = CountriesRemoteUseCase(apiService, storeUserDetails)
        val documentCountryUseCase = DocumentCountryUseCase(apiService, storeUserDetails)
        initialLoadingUseCase = InitialLoadingUseCase(
            initialDataSource,
            countriesRemoteUseCase,
            documentCountryUseCase,
            DocumentTypeApi(apiService)
        )
        setDeviceTypeUseCase = DeviceTypeUseCase(handleErrorUseCase, apiService, sdkSettings, mainDisposables, diProvider.schedulers())

        recordIdentificationUseCase = diProvider.recordIdentificationUseCase()

        // AuthTokenUseCase wraps the doc scanning repository, so it is built only when that module
        // was found, with the session token from the settings.
        val repository = docScanningRepository
        if (repository != null) {
            authTokenUseCase = AuthTokenUseCase(repository, mainDisposables, AuthTokenRequest(settings.token))
        }

        // Session components are warmed up before the error and results lookups below take them
        // from diProvider.
        diProvider.warmUpSessionComponents()
        errorUiUseCase = diProvider.errorUiUseCase()
        getIdentificationStepsStateUIUseCase = diProvider.identificationStepsStateUIUseCase()
        identificationResultsService = diProvider.identificationResultsService()
    }

    /**
     * Mirrors the listener's background flag into appInBackgroundMediator; as a MediatorLiveData
     * source it is followed only while the mediator has an active observer.
     */
    private fun observeAppBackground() {
        appInBackgroundMediator.addSource(foregroundBackgroundListener.appIsInBackgroundLiveData) { inBackground ->
            appInBackgroundMediator.value = inBackground
        }
    }

    /**
     * Runs the initial load on the io scheduler and handles its result on the main thread, where
     * LiveData values can be set directly.
     */
    private fun loadInitialData() {
        initialLoadingResult.value = Resource.loading(null)

        val disposable = initialLoadingUseCase
            .load()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { }
            .subscribe({ informations ->

                val partnerInfo = informations.partnerInfo()
                partnerInfo.smartEnginesMobile = false
                // Applies the partner's country blacklist to the loaded countries and picks the
                // initial selection from the loaded document country and the partner's country.
                val assignInitialCountry = getFormatedCountriesUseCase.format(
                    partnerInfo.countriesBlacklist,
                    informations.countries().toMutableList(), informations.documentCountry().country, partnerInfo.country
                )
                val selectedCountry = assignInitialCountry.selectedCountry()

                selectedCountryLiveData.value = selectedCountry
                if (partnerInfo.smartEnginesMobile) {
                    // Doc scanning needs the partner information before it is started.
                    docScanningRepository?.setPartnerInfo(partnerInfo)

                    if (sdkSettings.issuingCountry != null) {
                        val findCountryWithIso = CountryEnum.fromIso(sdkSettings.issuingCountry!!)
                        if (findCountryWithIso != null) {
                            authTokenUseCase?.setIssuingCountry(findCountryWithIso)
                        }
                    } else {
                        authTokenUseCase?.setSelectedCountry(selectedCountry)
                    }
                }

                // Country and partner data are published before initPartnerUseCases runs, so
                // partnerInfo is already non-null while the partner use cases are wired.
                countriesLiveData.value = Resource.success(assignInitialCountry.countries())
                this.partnerInfo = partnerInfo

                initPartnerUseCases(partnerInfo, sdkSettings)
                // Must come after initPartnerUseCases, which assigns
                // setIssuingCountryToAPIUseCase; an issuing country preset in the settings is sent
                // without waiting for the user.
                if (sdkSettings.issuingCountry != null) {
                    setIssuingCountryToApi(sdkSettings.issuingCountry)
                }
                documentTypesLiveData.value = informations.documentTypes()

                // postValue delivers on a later main-loop pass, after the document types and
                // partner use cases above are already in place.
                initialLoadingResult.postValue(Resource.success(informations))

            }) { e: Throwable ->
                LoggingHelper.logSDKCallbacks("onErrorEventTriggered:observeInitialLoading")
                // A failed load is only logged and handed to handleErrorUseCase;
                // initialLoadingResult keeps its loading value.
                handleErrorUseCase.handleError(e)
            }

        // Held in mainDisposables so a load still running when the view model is cleared is
        // disposed.
        mainDisposables.add(disposable)
    }

    /**
     * Wires the use cases that need partner data; partnerInitializer.initialize runs first, ahead
     * of every other lookup on diProvider here.
     */
    private fun initPartnerUseCases(partnerInfo: PartnerInfo, settings: GallazaSettings) {
        diProvider.partnerInitializer().initialize(settings, partnerInfo, storeUserDetails)
        prepareDataForUploadingUseCase = diProvider.prepareDataForUploadingUseCase()
        getResizedBitmapUseCase = diProvider.resizedBitmapUseCase()
        startIdentificationSessionToAPIUseCase = diProvider.startIdentificationSessionUseCase()
        setDocumentTypeToAPIUseCase = diProvider.documentTypeSubmitter()
        setIssuingCountryToAPIUseCase = diProvider.setIssuingCountryUseCase()
        identificationSessionUiController = diProvider.cameraSessionController()
        identificationSessionUIUseCase = diProvider.identificationSessionUIUseCase()
        checkLivelinessUseCase = diProvider.checkLivelinessUseCase()
        cameraNavigator = diProvider.identificationSessionStore()
        diProvider.warmUpPartnerComponents()
        storeDocumentAnalyzationData = diProvider.documentAnalyzationStore()

        // Placed after cameraNavigator and startIdentificationSessionToAPIUseCase are assigned,
        // since it may call either of them.
        handleInitialViewState(isRecreated)

        stepsStateController = diProvider.authPollContract()
        flowCoordinator = diProvider.partnerInitializer().flowConfig()
        documentAnalysisStreamUseCase = diProvider.documentRequestContract()
        getDocumentAnalysisAfterInitialUseCase = diProvider.documentAnalysisContract()

        // When the partner fixes the issuing country, the flow controller is told and the
        // navigator refreshes its steps to match.
        if (partnerInfo.country != null) {
            GallazaUserFlowController.onIssuingCountrySelected(partnerInfo.country!!)
            cameraNavigator?.refreshSteps()
        }

        val gallazaUISettings = settings.gallazaUISettings
        // Assigned last; updateCurrentStepUi needs it, so a document type cannot be applied before
        // the initial load reaches this point.
        documentStepsManager = DocumentStepsManager(
            gallazaUISettings,
            partnerInfo
        )
    }

    /**
     * With no custom locale nothing changes; otherwise the value becomes the Locale's language,
     * and Locale.setDefault affects the whole process, not only these screens.
     */
    private fun applyCustomLocale(settings: GallazaSettings) {
        if (settings.customLocale != null) {
            val resources = getApplication<Application>().applicationContext.resources
            val configuration = resources.configuration
            val customLocale = Locale(settings.customLocale)
            Locale.setDefault(customLocale)
            configuration.locale = customLocale
            getApplication<Application>().applicationContext.resources.updateConfiguration(
                configuration,
                getApplication<Application>().applicationContext.resources.displayMetrics
            )
        }
    }

    /**
     * Sets loading first, then wraps every emitted result as success; a stream error is swallowed
     * by the empty handler and leaves the live data at its last value.
     */
    private fun observeIdentificationResult() {
        authenticationResultResponseLiveData.value = Resource.loading(null)
        mainDisposables.add(identificationSessionUIUseCase.observeAuthenticationResult()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ authenticationResultResponse ->
                if (authenticationResultResponse.processingStatus
                        .equals(GallazaProcessingStatus.FINISHED.toString(), ignoreCase = true)
                ) {
                    lastAuthenticationResult = authenticationResultResponse
                }

                authenticationResultResponseLiveData.value = Resource.success(authenticationResultResponse)
            }) { })
    }

    /**
     * Sends the ISO code together with the session token; the request runs under mainDisposables.
     */
    private fun setIssuingCountryToApi(issuingCountry: String) {
        val countrySetRequest = CountrySetRequest(issuingCountry, sdkSettings.token)
        setIssuingCountryToAPIUseCase.execute(countrySetRequest, mainDisposables)
    }

    /**
     * Trace: in the design V2 flow with isIdentificationFinishedInternal false the instructions
     * screen comes next; when it is true, or in the older design, the camera session opens
     * directly.
     */
    private fun emitDocumentNavigationEvent() {
        if (isDesignV2Flow) {
            if (!isIdentificationFinishedInternal()) {
                navigationEventLiveData.value = Event(SealedOption.Instructions)
            } else {
                navigationEventLiveData.value = Event(SealedOption.CameraSession)
            }
        } else {
            navigationEventLiveData.value = Event(SealedOption.CameraSession)
        }
    }

    /**
     * Combined stream trace: a face result A alone emits nothing; once retakeSubject has emitted
     * true, the pair (A, true) is emitted and A is uploaded, and every later value from either
     * subject is paired with the latest value of the other.
     */
    private fun observeDocumentAnalysis() {
        photoResultObserver?.dispose()
        photoResultObserver = photoResultSubject.subscribeWith(PhotoResultObserver())

        // Clearing drops the previous combined subscription, so a repeated call does not upload
        // each result twice.
        combinedDisposables.clear()
        Observable.combineLatest(
            photoResultSubject,
            retakeSubject,
            BiFunction<AnalysisResult, Boolean, CombinedCaptureState> { result, shouldUpload ->
                CombinedCaptureState(result, shouldUpload)
            }
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { combinedResult ->
                if (combinedResult.shouldUpload()) {
                    val documentType = currentDocumentType
                    // The result's own step wins; the current step is the fallback, and the upload
                    // is skipped when either the step or the document type is null.
                    val step = combinedResult.result().step() ?: getCurrentStepName()
                    if (documentType != null && step != null) {
                        uploadPhoto(
                            combinedResult.result().bitmap(),
                            combinedResult.result().forceRotation(),
                            step,
                            documentType.uploadPhotoStepList
                        )
                    }
                }
            }
            .let(combinedDisposables::add)

        // Kept in combinedDisposables so the next clear or onCleared also disposes this observer,
        // which stops face results from being pushed.
        combinedDisposables.add(photoResultObserver!!)
    }

    /**
     * Needs partnerInfo loaded; the token comes from the GallazaController singleton's settings
     * rather than sdkSettings.
     */
    private fun setDocumentType(documentType: DocumentTypeClass) {
        currentDocumentType = documentType

        if (partnerInfo!!.smartEnginesMobile) {
            docScanningRepository?.setDocumentType(documentType.documentTypeEnum)
        }

        val settings = GallazaController.getInstance().settings
        val documentTypeRequest =
            DocumentTypeRequest(settings.token, currentDocumentType!!.documentTypeEnum.name)

        // When isIdentificationFinishedInternal is true the type is only handed to the navigator,
        // which opens the document camera; otherwise it is submitted to the API.
        if (isIdentificationFinishedInternal()) {
            cameraNavigator!!.setDocumentType(documentType)
            cameraNavigator!!.openDocumentCamera()
        } else {
            setDocumentTypeToAPIUseCase.submitDocumentType(
                documentType,
                documentTypeRequest,
                mainDisposables
            )
        }
    }

    private fun setNavigateBack(navigateBack: Boolean) {
        navigateBackEvent.value = navigateBack
    }

    /**
     * Both helpers dereference currentDocumentType, so they need a document type to have been set.
     */
    private fun advanceCurrentStep(): Unit {
        currentDocumentType!!.increaseCurrentStep()
    }

    private fun shouldNavigateToResults(): Boolean {
        return currentDocumentType!!.shouldNavigateToResultsView()
    }

    /**
     * Launched on the main dispatcher, so the work starts on a later main-loop pass, and is
     * cancelled with supervisorJob; the step and step list are passed in as values, so later step
     * changes do not affect this upload.
     */
    private fun uploadPhoto(bitmap: Bitmap, forceRotation: Boolean, stepName: String, uploadPhotoSteps: List<String>) {
        launch {
            val resizedBitmap = getResizedBitmapUseCase.resize(bitmap)
            prepareDataForUploadingUseCase.prepare(scope, resizedBitmap, forceRotation, stepName, uploadPhotoSteps)
        }
    }

    /**
     * The step advances before the UI is rebuilt, so the step UI shows the new step.
     */
    private fun advanceStepAndUpdateUi() {
        advanceCurrentStep()
        updateCurrentStepUi()
    }

    /**
     * Shows the analysis state at once, subscribes to analysis states under documentDisposables
     * and only then uploads the bitmap, so the handler is attached before the upload starts;
     * states other than the three handled are ignored.
     */
    private fun analyzeDocument(bitmap: Bitmap, forceRotation: Boolean) {
        documentAnalysisState.value = DocumentAnalysisState.ShowAnalysisState
        val disposable = getDocumentAnalysisAfterInitialUseCase.getStates()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ state ->
                if (state == DocumentAnalysisState.ShowAnalysisState) {
                    documentAnalysisState.value = state
                } else if (state == DocumentAnalysisState.ErrorState) {
                    completeDocumentAnalysis()
                } else if (state is DocumentAnalysisState.DismissState) {
                    applyAnalyzedDocumentType(state.documentType())
                }
            }) { }
        documentDisposables.add(disposable)
        getDocumentAnalysisAfterInitialUseCase.uploadBitmap(bitmap)
    }

    /**
     * Sets Requesting before subscribing and again after the request; Completed also sets
     * documentAnalysisFinishedLiveData to true, and Retry is passed straight through.
     */
    private fun observeDocumentAnalysisEvents() {
        documentAnalysisEvent.value = DocumentAnalysisEvent.Requesting
        documentDisposables.add(documentAnalysisStreamUseCase!!.getStates()
            .subscribeOn(diProvider.schedulers().ioScheduler)
            .observeOn(diProvider.schedulers().mainScheduler)
            .subscribe { event ->
                if (event == DocumentAnalysisEvent.Requesting) {
                    documentAnalysisEvent.value = DocumentAnalysisEvent.Requesting
                } else if (event == DocumentAnalysisEvent.Completed) {
                    documentAnalysisFinishedLiveData.value = true
                    documentAnalysisEvent.value = DocumentAnalysisEvent.Completed
                } else if (event == DocumentAnalysisEvent.Retry) {
                    documentAnalysisEvent.value = DocumentAnalysisEvent.Retry
                }
            })
        documentAnalysisStreamUseCase!!.requestDocumentAnalysis()
        documentAnalysisEvent.value = DocumentAnalysisEvent.Requesting
    }

    /**
     * Marking the analysis as done makes isInitialViewOrDocumentSelectionHidden return false from
     * now on, so later captures are uploaded and navigated instead of analysed again.
     */
    private fun completeDocumentAnalysis() {
        storeDocumentAnalyzationData.setAnalyzed(true)
        setRetakeDocument(false)
        documentAnalysisState.value = DocumentAnalysisState.ErrorState
    }

    /**
     * Replaces the current document type with the analysed one, resets the navigator's analysis
     * and continues the flow with navigateNext.
     */
    private fun applyAnalyzedDocumentType(documentType: DocumentTypeClass) {
        storeDocumentAnalyzationData.setAnalyzed(true)
        cameraNavigator!!.resetAnalysis()
        cameraNavigator!!.setAnalyzedDocumentType(documentType)
        currentDocumentType = documentType
        // The step list here is uploadPhotoStepList, whereas setDocumentTypeNow uses
        // originalStepList.
        setupStepValues(documentType.uploadPhotoStepList.toMutableList())
        documentAnalysisState.value = DocumentAnalysisState.DismissState(documentType)
        navigateNext()
    }

    /**
     * Builds the step UI model once and pushes the same instance to the doc scanning repository,
     * when present, and to currentStepLiveData; setValue requires the main thread.
     */
    private fun updateCurrentStepUi() {
        val currentStep = currentDocumentType!!.currentStep
        val currentStepUIViewModel = documentStepsManager.createCurrentStepUi(
            currentStep, currentDocumentType!!.documentTypeEnum
        )

        docScanningRepository?.currentStepUIViewModelLiveData?.setValue(currentStepUIViewModel)
        docScanningRepository?.setCurrentIdentificationStep(currentDocumentType!!.currentStep)
        currentStepLiveData.setValue(currentStepUIViewModel)
    }

    /**
     * Returns true when either extracted value is null, as after setDocumentTypeNow resets both;
     * otherwise it asks whether a template exists for the next step.
     */
    private fun isDocScanningTemplateAvailable(nextStep: String): Boolean {
        if (docScanningRepository!!.extractedDocumentTypeFullName != null &&
            docScanningRepository!!.extractedDocumentType != null
        ) {
            return docScanningRepository!!.getAllPossibleFromJson(
                docScanningRepository!!.extractedDocumentTypeFullName!!,
                docScanningRepository!!.extractedDocumentType!!,
                nextStep
            ).isTemplateExist
        }
        return true
    }

    /**
     * False unless the partner enables doc scanning, the repository exists and the type is an ID
     * card, residence permit, passport or driver licence; an IOException while listing assets also
     * yields false.
     */
    private fun isDocScanningSupported(documentType: DocumentTypeEnum): Boolean {
        if (partnerInfo!!.smartEnginesMobile) {
            if (docScanningRepository == null) {
                return false
            }

            if (documentType == DocumentTypeEnum.ID_CARD ||
                documentType == DocumentTypeEnum.RESIDENCE_PERMIT ||
                documentType == DocumentTypeEnum.PASSPORT ||
                documentType == DocumentTypeEnum.DRIVER_LICENSE
            ) {
                val docTypeTemplateFormatter = DocumentTypeTemplateFormatter()
                try {
                    // Each entry under the doc_recognition assets folder is matched by substring
                    // against the path the formatter builds from the document type and the
                    // lower-cased selected country; the first match returns true.
                    for (isoCountryCode in getApplication<Application>().resources.assets
                        .list("doc_recognition")!!.asList()) {
                        if (isoCountryCode.contains(
                                docTypeTemplateFormatter.getPathForSearchingADocument(
                                    documentType,
                                    docScanningRepository!!.docScanningDataViewModel.value!!.selectedCountry!!.lowercase(
                                        Locale.getDefault()
                                    )
                                )
                            )
                        ) {
                            return true
                        }
                    }
                } catch (e: IOException) {
                    return false
                }

                return false
            } else {
                return false
            }
        } else {
            return false
        }
    }

    private fun getCropParameters(): CropParameters = cameraController.currentCropParameters()

    /**
     * Crops the photo and routes the result: face results from the face step, once the face flow
     * started, go to photoResultSubject, the rest to photoResultLiveData.
     */
    private fun captureAndCrop(
        observer: DisposableObserver<AnalysisResult>?,
        settings: GallazaSettings,
        isFaceFlowStarted: Boolean,
        captureConfig: CropParameters,
        cameraBounds: PreviewArea,
        photo: BitmapPhoto,
        previewSize: CameraViewSize,
        uploadType: PhotoToCroppingType,
        forceRotation: Boolean,
        confidenceScore: Double,
        currentStep: String?
    ) {
        if (settings.isDesignV2FlowEnabled) {
            // Publishes a loading result before cropping starts, so observers can show progress
            // while the crop runs on Dispatchers.Default; the result is built back on the main
            // thread.
            setIsPhotoEmitted()
            // Cropping runs off the main thread; the result goes the same way as in the other design.
            launch {
                val bitmap = withContext(Dispatchers.Default) {
                    bitmapProcessor.cropBitmap(captureConfig, photo, previewSize, uploadType, settings.isDesignV2FlowEnabled, confidenceScore)
                }
                val result = AnalysisResult(bitmap, currentStep, captureConfig, cameraBounds, forceRotation)
                // Face routing needs both the face step and a started face flow; a face result
                // whose observer is null or disposed is dropped rather than sent to the live data.
                if (currentStep.toString() == Step.FACE.toString() && isFaceFlowStarted) {
                    if (observer != null && !observer.isDisposed) {
                        photoResultSubject.onNext(result)
                    }
                } else {
                    emitPhotoResult(result)
                }
            }
        } else {
            // The older design crops on the calling thread; face photos use a fixed score instead
            // of confidenceScore, and other types go straight to the live data.
            if (uploadType == PhotoToCroppingType.FACE) {
                val rawBitmap = bitmapProcessor.cropBitmap(captureConfig, photo, previewSize, uploadType, settings.isDesignV2FlowEnabled, -1.0)
                if (currentStep.toString() == Step.FACE.toString() && isFaceFlowStarted) {
                    if (observer != null && !observer.isDisposed) {
                        photoResultSubject.onNext(AnalysisResult(rawBitmap, currentStep, captureConfig, cameraBounds, forceRotation))
                    }
                } else {
                    photoResultLiveData.setValue(ResourceState.SuccessResource(AnalysisResult(rawBitmap, currentStep, captureConfig, cameraBounds, forceRotation)))
                }
            } else {
                val bitmap = bitmapProcessor.cropBitmap(captureConfig, photo, previewSize, uploadType, settings.isDesignV2FlowEnabled, confidenceScore)
                photoResultLiveData.setValue(ResourceState.SuccessResource(AnalysisResult(bitmap, currentStep, captureConfig, cameraBounds, forceRotation)))
            }
        }
    }

    /**
     * Despite the name, this is true only when partner data is loaded, document selection is
     * hidden and no document analysis has been stored yet.
     */
    private fun isIdentificationFinishedInternal(): Boolean {
        if (partnerInfo == null) {
            return false
        }

        return isInitialViewOrDocumentSelectionHidden()
    }

    private fun emitPhotoResult(result: AnalysisResult) {
        photoResultLiveData.setValue(ResourceState.SuccessResource(result))
    }

    /**
     * True only for a SUCCESS resource whose data has a processing status equal to FINISHED
     * ignoring case; null, loading and error values give false.
     */
    fun isAuthenticationResultFinished(): Boolean {
        if (authenticationResultResponseLiveData.value != null &&
            authenticationResultResponseLiveData.value!!.data != null &&
            authenticationResultResponseLiveData.value!!.status == Status.SUCCESS &&
            authenticationResultResponseLiveData.value!!.data!!.processingStatus != null &&
            authenticationResultResponseLiveData.value!!.data!!.processingStatus
                .equals(GallazaProcessingStatus.FINISHED.toString(), ignoreCase = true)
        ) {
            return true
        }
        return false
    }

    /**
     * Null until a document type is set.
     */
    fun getCurrentStepName(): String? {
        return currentDocumentType?.currentStep
    }

    fun getCameraReady(): LiveData<Boolean> = cameraReadyLiveData

    fun getPhotoResult(): LiveData<ResourceState<AnalysisResult>> = photoResultLiveData

    fun getCameraUiState(): LiveData<CameraUiState> = cameraUiStateLiveData

    fun setSavedPhoto(photo: BitmapPhoto?) {
        savedPhoto = photo
    }

    fun getDocumentTypes(): LiveData<List<DocumentTypeClass>> = documentTypesLiveData

    fun setPhotoUri(uri: Uri?) {
        photoUriLiveData.value = uri
    }

    fun getPhotoUri(): LiveData<Uri> = photoUriLiveData

    fun setFlashEvent(isFlashOn: Boolean?) {
        flashLiveData.setValue(isFlashOn)
    }

    fun getFlash(): LiveData<Boolean> = flashLiveData

    fun setLoadingOverlay(visible: Boolean?) {
        loadingOverlayLiveData.value = visible
    }

    fun getLoadingOverlay(): LiveData<Boolean> = loadingOverlayLiveData

    fun setPhotoRetake(retake: Boolean?) {
        photoRetakeLiveData.value = retake
    }

    fun getPhotoRetake(): LiveData<Boolean> = photoRetakeLiveData

    fun setShouldNavigate(shouldNavigate: Boolean?) {
        shouldNavigateLiveData.value = shouldNavigate
    }

    fun setDocumentSelectionEvent(value: Boolean) {
        documentSelectionEvent.value = value
    }

    fun setCameraLoadingEvent(loading: Boolean) {
        cameraLoadingEvent.value = loading
    }

    // The activity's steps: each is the event that this view model emits for the step. The steps
    // without a screen of their own get their own values.
    private val verificationStepLiveData = MutableLiveData<Boolean>()
    private val consentStepLiveData = MutableLiveData<Boolean>()
    private val uploadStepLiveData = MutableLiveData<Boolean>()
    private val reviewLiveData = MutableLiveData<Boolean>()
    private val identityStepLiveData = MutableLiveData<Boolean>()
    private val documentsStepLiveData = MutableLiveData<Boolean>()
    private val networkStepLiveData = MutableLiveData<Boolean>()
    private val errorStepLiveData = MutableLiveData<Boolean>()
    val gallazaErrorLiveData = MutableLiveData<com.gallaza.gallazaSdk.core.ui.view.GallazaErrorInternalStateEnum>()
    private var sessionActive = false
    private var resumeRequested = false
    private var restartRequested = false

    /**
     * These step accessors expose the navigation events declared above, so setting one of those
     * events also drives the matching step.
     */
    fun documentStep(): LiveData<Boolean> = documentSelectionEvent
    fun captureStep(): LiveData<Boolean> = navigateToDocumentCameraEvent
    fun dynamicCapture(): LiveData<Boolean> = navigateToDocScanningEvent
    fun livenessStep(): MutableLiveData<Boolean> = navigateToFaceCameraEvent
    fun resultStep(): LiveData<Boolean> = navigateToResultsEvent
    fun retryRequested(): LiveData<Boolean> = retryAnalysisEvent
    fun verificationStep(): LiveData<Boolean> = verificationStepLiveData
    fun consentStep(): LiveData<Boolean> = consentStepLiveData
    fun uploadStep(): LiveData<Boolean> = uploadStepLiveData
    fun reviewRequested(): LiveData<Boolean> = reviewLiveData
    fun identityStep(): LiveData<Boolean> = identityStepLiveData
    fun documentsStep(): LiveData<Boolean> = documentsStepLiveData
    fun networkStep(): LiveData<Boolean> = networkStepLiveData
    fun errorStep(): LiveData<Boolean> = errorStepLiveData

    fun setUploadPending(pending: Boolean) {
        uploadStepLiveData.value = pending
    }

    fun setReviewPending(pending: Boolean) {
        reviewLiveData.value = pending
    }

    /**
     * Only an explicit true counts; null and false both give false.
     */
    fun isVerificationRetry(): Boolean = photoRetakeLiveData.value == true

    fun isDocumentRetake(): Boolean = retakeDocumentEvent.value == true

    // Capture straight into document scanning, when the module supports the chosen document.
    fun isCaptureAvailable(): Boolean = currentDocumentType?.let { isDocScanningSupported(it.documentTypeEnum) } ?: false

    fun onSessionStarted() {
        sessionActive = true
    }

    fun setSessionActive(active: Boolean) {
        sessionActive = active
    }

    // A flow is in progress once the started session has a document to capture.
    fun isFlowInProgress(): Boolean = sessionActive && currentDocumentType != null

    fun setResumeRequested(requested: Boolean) {
        resumeRequested = requested
    }

    fun setRestartRequested(requested: Boolean) {
        restartRequested = requested
    }

    fun getDocumentCapture(): LiveData<Boolean> = documentCaptureLiveData

    fun loadDeviceInfo() = setDeviceType()

    /**
     * The first call on an instance initialises settings, starts the initial load and observes app
     * background; when the activity is recreated over the same view model, later calls only store
     * the recreated flag and return, leaving isInitialized false.
     */
    fun setupViewModel(settings: GallazaSettings, internalSettings: GallazaInternalSettings, recreated: Boolean) {
        isRecreated = recreated
        isInitialized = false
        if (initMarker != null) {
            LoggingHelper.LogLifecycleInfo("cameraactivity recreated, cameraviewmodel not")
            return
        }
        LoggingHelper.LogLifecycleInfo("cameraactivity recreated, cameraviewmodel also")
        initMarker = Any()
        isInitialized = true
        initializeSettings(settings, internalSettings)
        loadInitialData()
        observeAppBackground()
    }

    /**
     * False when partner data is missing or its country is null or empty.
     */
    fun hasPartnerCountry() = partnerInfo?.country?.isNotEmpty() ?: false

    /**
     * Requires sdkSettings, so it can only be called after setupViewModel.
     */
    fun isInitialViewNeeded(): Boolean =
        sdkSettings.setupAgreementFragment && !internalSettings.isInitialViewClosed

    /**
     * Leaves the initial view open while isIdentificationFinishedInternal is true.
     */
    fun closeInitialView() {
        if (isIdentificationFinishedInternal()) {
            return
        }
        internalSettings.isInitialViewClosed = true
    }

    /**
     * Reads sdkSettings on each access, so it is only valid after setupViewModel.
     */
    val isDesignV2Flow: Boolean
        get() = sdkSettings.isDesignV2FlowEnabled

    fun isFaceStep(): Boolean {
        return getCurrentStepName() == Step.FACE.name
    }

    fun isLanguageSelectionNeeded() = sdkSettings.gallazaUISettingsV2?.isLanguageSelectionNeeded == true

    /**
     * From the initial fragment the return event fires; from any other fragment the generic back
     * event fires. Both hide the current fragment afterwards.
     */
    fun navigateBack() {
        if (lastFragmentTag == "IdentificationSessionInitialFragment") {
            returnToInitialFragmentEvent.value = true
        } else {
            setNavigateBack(true)
        }
        setFragmentVisible(false)
    }

    fun setLastFragmentTag(tag: String?) {
        lastFragmentTag = tag
    }

    /**
     * False while document selection is hidden before analysis and while no step UI exists yet;
     * otherwise the current step needs an instruction unless it is marked INSTRUCTION_NOT_NEEDED.
     */
    fun isCurrentStepInstructionNeeded(): Boolean = when {
        isInitialViewOrDocumentSelectionHidden() -> false
        else -> currentStepLiveData.value?.let {
            it.instructionEnum != InstructionEnum.INSTRUCTION_NOT_NEEDED
        } ?: false
    }

    /**
     * Disposables go first so no Rx callback runs after clearing; disposed composites also dispose
     * anything added to them later. Coroutines are cancelled next, then the doc scanning
     * repository and the shared EventTracker are released.
     */
    override fun onCleared() {
        viewModelDisposables.dispose()
        documentDisposables.dispose()
        mainDisposables.dispose()
        combinedDisposables.dispose()
        photoResultObserver?.dispose()
        super.onCleared()

        resourceManager.release()

        supervisorJob.cancelChildren()
        supervisorJob.cancel()

        docScanningRepository?.deinit()
        EventTracker.clear()
    }

    /**
     * setValue requires the main thread, unlike setFaceCaptureLiveData, which posts.
     */
    fun setErrorSyncViewModel(gallazaError: GallazaError) {
        LoggingHelper.logSDKCallbacks("setGallazaErrorSyncViewModel")
        errorLiveData.value = gallazaError
    }

    fun setFaceCaptureLiveData(isFaceCapture: Boolean) {
        faceCaptureLiveData.postValue(isFaceCapture)
    }

    fun setAuthenticationResultData(authenticationResultResponse: AuthenticationResultResponseInternal) {
        authenticationResultData.setValue(authenticationResultResponse)
    }

    /** Polls the verdict again once every photo is uploaded, unless it has already come. */
    fun retry() {
        // Restarts polling by stopping and starting the controller, but only while no finished
        // result has arrived; without a controller nothing happens.
        if (!isAuthenticationResultFinished()) {
            stepsStateController?.run {
                stop()
                start()
            }
        }
    }

    fun getRetakeSteps(retakeSteps: RetakeSteps): List<Step> = retakeStepsMapper.map(retakeSteps)

    /**
     * A null country is ignored; otherwise partnerInfo must already be loaded.
     */
    fun setCountry(country: CountryItem?) {
        if (country != null) {
            setIssuingCountryToApi(country.isoCode())
            if (partnerInfo!!.smartEnginesMobile) {
                authTokenUseCase?.setIssuingCountry(country.country())
            }
        }
    }

    /**
     * Only an explicit false starts the analysis events; before partner data loads the policy is
     * null and nothing happens.
     */
    fun checkDocumentSelectionEvent() {
        if (getPartnerInfoPolicy() == false) {
            observeDocumentAnalysisEvents()
        }
    }

    fun startIdentificationSession(): Unit {
        startIdentificationSessionToAPIUseCase.start(sdkSettings.token, mainDisposables)
    }

    /**
     * Overwrites whatever partner data the initial load stored.
     */
    fun initializeByDiProvider() {
        partnerInfo = diProvider.partnerInfoProvider().partnerInfo()
    }

    /**
     * Expects the initial load to have finished. setDocumentType must run first because
     * setupStepValues reads currentDocumentType; the step UI and navigation event come last, after
     * the analysis stream and camera state are reset.
     */
    fun setDocumentTypeNow(documentType: DocumentTypeClass): Unit {
        setDocumentType(documentType)
        setupStepValues(currentDocumentType!!.originalStepList)
        resourceManager.acquire()
        // Clearing the extracted values makes isDocScanningTemplateAvailable return true until doc
        // scanning extracts a document again.
        docScanningRepository?.extractedDocumentTypeFullName = null
        docScanningRepository?.extractedDocumentType = null
        observeDocumentAnalysis()
        resetCameraState()
        updateCurrentStepUi()
        emitDocumentNavigationEvent()
    }

    /**
     * clear, not dispose, keeps documentDisposables usable for the next document's subscriptions.
     */
    fun clearDocumentState() {
        documentDisposables.clear()
        if (isIdentificationFinishedInternal()) {
            retakeDocumentEvent.value = true
        }

        cameraNavigator?.clearDocument()
    }

    /**
     * Null until partner data is loaded.
     */
    fun getPartnerInfoPolicy(): Boolean? = partnerInfo?.let {
        it.isShowDocumentSelection
    }

    fun setupStepValues(steps: List<String>) {
        // Resetting to null first makes isAuthenticationResultFinished false for the new steps
        // until observeIdentificationResult sets loading and a new result arrives.
        authenticationResultResponseLiveData.value = null
        currentDocumentType!!.setupValuesForCurrentStep(steps)
        observeIdentificationResult()
        observeDocumentAnalysisStream()
    }

    fun continueWithCameraNavigator() {
        cameraNavigator!!.openDocumentCamera()
    }

    fun setPhotoUploaded(uploaded: Boolean) {
        photoUploadedLiveData.value = uploaded
    }

    fun getPhotoUploaded(): LiveData<Boolean> = photoUploadedLiveData

    fun setNavigateToDocumentCamera(navigate: Boolean) {
        navigateToDocumentCameraEvent.value = navigate
    }

    fun setNavigateToDocScanning(navigate: Boolean) {
        navigateToDocScanningEvent.value = navigate
    }

    fun setInstructionsEvent(show: Boolean) {
        instructionsEvent.value = show
    }

    fun setFragmentVisible(visible: Boolean) {
        fragmentVisibleEvent.value = visible
    }

    fun setCaptureEnabled(enabled: Boolean) {
        captureEnabledEvent.value = enabled
    }

    fun setNavigateToFaceCamera(navigate: Boolean) {
        navigateToFaceCameraEvent.value = navigate
    }

    fun setRetryAnalysisEvent(retry: Boolean) {
        retryAnalysisEvent.value = retry
    }

    fun setRetakeDocument(retake: Boolean?) {
        retakeDocumentEvent.value = retake
    }

    fun setNavigateToResults(navigate: Boolean?) {
        navigateToResultsEvent.value = navigate
    }

    fun getProgress(): LiveData<Boolean> = progressLiveData

    fun setProgress(progress: Boolean?) {
        progressLiveData.value = progress
    }

    fun setDocumentCapture(capture: Boolean?) {
        documentCaptureLiveData.value = capture
    }

    /**
     * The step and step list are read before launching because the coroutine runs only after
     * navigateNext has already advanced the step.
     */
    fun uploadDocumentPhoto(documentPhoto: Bitmap) {
        val currentStep = currentDocumentType!!.currentStep
        val originalStepList = currentDocumentType!!.originalStepList
        launch {
            prepareDataForUploadingUseCase.prepare(scope, documentPhoto, false, currentStep, originalStepList)
        }
        navigateNext()
    }

    /**
     * Checked in order: results view, document view, face view; when none applies nothing changes.
     * Every other branch advances the step and updates its UI.
     */
    fun navigateNext() {
        if (shouldNavigateToResults()) {
            authenticationResultResponseLiveData.value = Resource.loading(null)
            setNavigateToResults(true)
            LoggingHelper.logNavigationEvents("navigates to identification results fragment")
        } else if (currentDocumentType!!.shouldNavigateToDocumentsView()) {
            // When doc scanning applies, a template for the next step selects the doc scanning
            // screen, otherwise the document camera; here the event is set before the step
            // advances.
            if (currentDocumentType!!.shouldNavigateToDocScanningView() &&
                isDocScanningSupported(currentDocumentType!!.documentTypeEnum)
            ) {
                if (isDocScanningTemplateAvailable(currentDocumentType!!.nextStep)) {
                    setNavigateToDocScanning(true)
                    advanceStepAndUpdateUi()
                    return
                }
                navigateToDocumentCameraEvent.value = true
                advanceStepAndUpdateUi()
                return
            }
            if (currentDocumentType!!.shouldSwitchToDocumentView()) {
                LoggingHelper.logNavigationEvents("navigates to document camera session fragment")
                advanceStepAndUpdateUi()
                setNavigateToDocumentCamera(true)
            } else {
                // Staying on the document screen emits false on sameDocumentStepEvent rather than
                // a navigation.
                sameDocumentStepEvent.value = false
                advanceStepAndUpdateUi()
            }
        } else if (currentDocumentType!!.shouldNavigateToFaceView()) {
            // Switching emits the face camera event; staying on the face screen emits false on
            // faceCaptureStartEvent.
            if (currentDocumentType!!.shouldSwitchToFaceView()) {
                LoggingHelper.logNavigationEvents("navigates to face camera session fragment")
                setNavigateToFaceCamera(true)
                advanceStepAndUpdateUi()
            } else {
                faceCaptureStartEvent.value = false
                advanceStepAndUpdateUi()
            }
        }
    }

    /**
     * Uploads the photo for the current step before any navigation, then shows the loading
     * overlay, marks the photo uploaded and disables capture.
     */
    fun onPhotoCaptured(bitmap: Bitmap, forceRotation: Boolean) {
        val currentStep = currentDocumentType!!.currentStep
        uploadPhoto(bitmap, forceRotation, currentStep, currentDocumentType!!.uploadPhotoStepList)
        setLoadingOverlay(true)
        setPhotoUploaded(true)
        setCaptureEnabled(false)
        // While no analysis is stored and selection is hidden, the photo is also analysed to
        // detect its document type; otherwise the flow moves on at once.
        if (isIdentificationFinishedInternal()) {
            analyzeDocument(bitmap, forceRotation)
        } else {
            navigateNext()
        }
    }

    fun showInstructions() {
        setInstructionsEvent(true)
    }

    fun observeDocumentAnalysisStream() {
        diProvider.documentAnalysisStream().observe()
    }

    /**
     * Applies only when the partner enables recording; a current step position of -1 skips it.
     */
    fun shouldRecordIdentification(bitmap: ByteArray) {
        if (partnerInfo!!.recordIdentification) {
            val currentStepPosition: Int? = currentDocumentType?.currentStepPosition

            if (currentStepPosition == null || currentStepPosition != -1) {
                recordIdentificationUseCase!!.record(bitmap, currentDocumentType!!.currentStep)
            }
        }
    }

    /**
     * The repository source is removed before it is added again, because MediatorLiveData rejects
     * adding the same source a second time with a new observer; null identifiers are ignored.
     */
    fun observeErrors(): LiveData<GallazaError> {
        docScanningRepository?.let {
            errorMediator.removeSource(it.gallazaErrorIdentifierLiveData)
        }
        docScanningRepository?.let {
            errorMediator.addSource(it.gallazaErrorIdentifierLiveData) { errorIdentifier ->
                if (errorIdentifier == null) {
                    return@addSource
                }
                val error = ErrorMapper.map(errorIdentifier, getApplication<Application>().applicationContext)
                setErrorSyncViewModel(error)
            }
        }
        // Each call adds another subscription; identifiers become errors through ErrorMapper, and
        // a failing stream reports one server error and ends.
        mainDisposables.add(errorUiUseCase.identifiers
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ errorIdentifier ->
                val error = ErrorMapper.map(errorIdentifier, getApplication<Application>().applicationContext)
                setErrorSyncViewModel(error)
            }) {
                val error = ErrorMapper.map(
                    ErrorsHelper.GALLAZA_SERVER_ERROR_IDENTIFIER,
                    getApplication<Application>().applicationContext
                )
                setErrorSyncViewModel(error)
            })
        return errorMediator
    }

    fun getCountries(): LiveData<Resource<List<CountryItem>>> = countriesLiveData

    /**
     * False when partner data is missing or zoomLiveliness is off.
     */
    fun isLivenessRequired(): Boolean {
        val config = partnerInfo
        if (config != null
            && config.zoomLiveliness
        ) {
            return true
        }
        return false
    }

    /**
     * Writes the session token into the given object before passing it on, so the caller's
     * instance is changed.
     */
    fun setLivenessCheck(livenessCheck: LivenessCheck) {
        livenessCheck.authToken = sdkSettings.token

        checkLivelinessUseCase.check(livenessCheck)
    }

    private val finishEventLiveData = SingleEventLiveData<Boolean>()

    /** Fired when a face photo comes in after the face flow started: its liveness result follows. */
    fun getFinishEvent(): LiveData<Boolean> = finishEventLiveData

    fun setFinishEvent(finished: Boolean) {
        finishEventLiveData.value = finished
    }

    /** The saved face photo as JPEG, or null when none is saved. */
    fun getSavedCameraPhotoBytes(): ByteArray? = savedPhoto?.let { photo ->
        ByteArrayOutputStream().also { photo.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    fun setNavigationEnabled(enable: Boolean) {
        faceCaptureStartEvent.setValue(enable)
    }

    /**
     * Trace: calls one to five raise the counter to 1..5 and return true; the sixth raises it to
     * 6, resets it to 0 and returns false, so the next call starts a new round.
     */
    fun canRetryDocumentCapture(): Boolean {
        if (++documentRetryCount < 6) {
            return true
        }
        documentRetryCount = 0
        return false
    }

    fun canRetryFaceCapture(): Boolean {
        if (++faceRetryCount < 6) {
            return true
        }
        faceRetryCount = 0
        return false
    }

    fun resetCameraState() {
        cameraUiStateLiveData.setValue(CameraResetState())
    }

    fun resetPhotoResult() {
        cameraUiStateLiveData.setValue(PhotoResetState())
    }

    /**
     * The older design posts the overlay 300 ms later on the calling thread's looper; design V2
     * sets it at once.
     */
    fun showCameraOverlayState() {
        if (sdkSettings.isDesignV2FlowEnabled) {
            cameraUiStateLiveData.setValue(CameraOverlayState())
        } else {
            Handler().postDelayed({
                cameraUiStateLiveData.setValue(CameraOverlayState())
            }, 300)
        }
    }

    /** True while the face photo result shows its image. */
    val faceFlowEnabledLiveData = MutableLiveData<Boolean>()

    fun setFaceFlowEnabledLiveData(enabled: Boolean) {
        faceFlowEnabledLiveData.value = enabled
    }

    fun applyCameraZoom(progress: Float) {
        cameraController.updateZoom(progress)
    }

    fun applyCameraFocus(focusInsuficient: Float) {
        cameraController.updateFocus(focusInsuficient)
    }

    fun applyCameraExposure(insufficientExpo: Float) {
        cameraController.updateExposure(insufficientExpo)
    }

    fun applyCameraFlash(progressPercents: Float) {
        cameraController.updateFlash(progressPercents)
    }

    fun applyCameraWhiteBalance(progress: Float) {
        cameraController.updateWhiteBalance(progress)
    }

    /** True when the document camera is to start over: recording, instructions, first page. */
    val documentFlowEnabledLiveData = MutableLiveData<Boolean>()

    fun setDocumentFlowEnabled(enabled: Boolean) {
        documentFlowEnabledLiveData.value = enabled
    }

    /**
     * Each setter writes one field of the controller's crop parameters in place.
     */
    fun setCropTop(top: Int) {
        cameraController.cropParameters.top = top
    }

    fun setCropLeft(left: Int) {
        cameraController.cropParameters.left = left
    }

    fun setCropHeight(height: Int) {
        cameraController.cropParameters.height = height
    }

    fun setCropWidth(width: Int) {
        cameraController.cropParameters.width = width
    }

    /**
     * The crop parameters and preview area are read at call time and passed on with the photo.
     */
    fun processPhoto(
        bitmapPhoto: BitmapPhoto,
        cameraPreviewSize: CameraViewSize,
        photoToCroppingType: PhotoToCroppingType,
        forceRotation: Boolean,
        confidenceScore: Double = -0.0,
        step: String? = null
    ) {
        // A given step overrides the current one; passing the face step's name routes the result
        // as a face photo whatever step is current.
        val currentStep = step ?: getCurrentStepName()
        val cropParameters = getCropParameters()
        captureAndCrop(
            photoResultObserver, sdkSettings, isFaceFlowStarted, cropParameters, cameraPreviewArea,
            bitmapPhoto, cameraPreviewSize, photoToCroppingType, forceRotation, confidenceScore, currentStep
        )
    }

    /**
     * Copies the fields first so the cropping uses values as they were when the call started.
     */
    fun processSavedFacePhoto() {
        // Emitting true first gives the combined stream its upload flag, so the face result
        // produced below is uploaded as soon as it is emitted.
        retakeSubject.onNext(true)
        val cropParameters = getCropParameters()
        val previewArea = cameraPreviewArea
        val faceFlowStarted = isFaceFlowStarted
        val settings = sdkSettings
        val observer = photoResultObserver
        // In both designs navigation runs before the face result is emitted: design V2 only
        // launches the crop here, while the older design navigates first and then crops
        // synchronously. The step is fixed to FACE, so the step advance does not change routing,
        // and navigation happens even without a saved photo.
        if (isDesignV2Flow) {
            savedPhoto?.let { photo ->
                captureAndCrop(
                    observer, settings, faceFlowStarted, cropParameters, previewArea, photo,
                    savedCameraPreviewSize, PhotoToCroppingType.FACE, false, -0.0, Step.FACE.toString()
                )
            }
            navigateNext()
        } else {
            navigateNext()
            savedPhoto?.let { photo ->
                captureAndCrop(
                    observer, settings, faceFlowStarted, cropParameters, previewArea, photo,
                    savedCameraPreviewSize, PhotoToCroppingType.FACE, false, -0.0, Step.FACE.toString()
                )
            }
        }
    }

    /**
     * Needs storeDocumentAnalyzationData to be assigned whenever partnerInfo is set; a missing
     * partnerInfo gives false.
     */
    fun isInitialViewOrDocumentSelectionHidden(): Boolean {
        val info = partnerInfo
        if (info != null && !info.isShowDocumentSelection) {
            if (!storeDocumentAnalyzationData.isAnalyzed()) {
                return true
            }
        }
        return false
    }

    fun setIsPhotoEmitted() {
        photoResultLiveData.setValue(ResourceState.LoadingResource())
    }

    /**
     * Crop parameters, preview area and step are read when the callback is created, while
     * isFaceFlowStarted is read when the bitmap arrives.
     */
    fun createBitmapCallback(): InstaCropperView.BitmapCallback {
        val cropParameters = getCropParameters()
        val previewArea = cameraPreviewArea
        val step = getCurrentStepName()
        return object : InstaCropperView.BitmapCallback {
            override fun onBitmapReady(bitmap: Bitmap) {
                if (step == Step.FACE.toString() && isFaceFlowStarted) {
                    photoResultSubject.onNext(AnalysisResult(bitmap, Step.FACE.toString(), cropParameters, previewArea, true))
                }
                // Every bitmap is also emitted as a regular photo result with empty crop
                // parameters and forced rotation, including face bitmaps already sent to the
                // subject.
                val result = AnalysisResult(bitmap, step, CropParameters(), previewArea, true)
                emitPhotoResult(result)
            }
        }
    }

    private object ErrorIgnoringConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
        }
    }

    private object DisposableIgnoringConsumer : Consumer<Disposable> {
        override fun accept(t: Disposable?) {
        }
    }

    private object ErrorIgnoringConsumerAlt: Consumer<Throwable>{
        override fun accept(t: Throwable?) {
        }
    }

    private object ResultWithFlagCombiner : BiFunction<AnalysisResult, Boolean, ResultWithFlag> {
        override fun apply(
            result: AnalysisResult,
            processingWithGlare: Boolean
        ) = ResultWithFlag(processingWithGlare, result)
    }

    // Keeps the photo result subject subscribed; results are consumed through the combined stream.
    private class PhotoResultObserver : DisposableObserver<AnalysisResult>() {
        /**
         * Results are not handled here; captureAndCrop only checks whether this observer is
         * disposed before pushing a face result.
         */
        override fun onNext(result: AnalysisResult) {
        }

        override fun onError(e: Throwable) {
        }

        override fun onComplete() {
        }
    }
}
