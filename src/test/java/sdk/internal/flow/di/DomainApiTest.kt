/*
 * Runs the SDK's dependency graph against a VerificationApiServer started for each test, and gives
 * each flow its own token so the server keeps its sessions apart. Each test first builds a
 * DiProvider through flow(). That stores the token, loads partner, countries and document types in
 * one blocking call, and initializes the partner. The test then drives one use case or contract
 * and checks both what the SDK emits and what the server recorded. Answers are delivered through
 * the main looper, so every wait goes through await, which idles that looper until its condition
 * holds.
 */
package sdk.internal.flow.di

import testsupport.awaitOnMainLooper
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import apistub.VerificationApiServer
import apistub.VerificationApiServer.Partner
import app.documenttype.OtherDocumentTypeFactory
import app.upload.ErrorMapper
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaUserFlowController
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsState
import com.gallaza.idenfysdk.core.internal.settings.GallazaInternalSettings
import com.gallaza.idenfysdk.core.networking.models.requestBodies.CountrySetRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.DocumentTypeRequest
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.internal.flow.camera.analysis.model.DocumentAnalysisEvent
import sdk.internal.flow.camera.analysis.model.DocumentAnalysisState
import sdk.internal.flow.countries.usecase.DocumentTypeApi
import sdk.internal.flow.countries.usecase.FormatedCountriesUseCase
import sdk.internal.flow.countries.usecase.InitialDataSource
import sdk.internal.flow.events.tracking.EventTracker
import sdk.internal.flow.session.domain.usecase.CountriesRemoteUseCase
import sdk.internal.flow.session.domain.usecase.DocumentCountryUseCase
import sdk.internal.flow.session.domain.usecase.InitialLoadingUseCase
import sdk.internal.flow.session.model.loading.InitialLoadingResult

@RunWith(RobolectricTestRunner::class)
class DomainApiTest {
    /**
     * The Robolectric application, used as the context for DiProvider, InitialDataSource and
     * ErrorMapper.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val server = VerificationApiServer()
    /**
     * Holds the subscriptions that tests add and is disposed in tearDown; flow also hands it to
     * each DiProvider, next to two fresh CompositeDisposables.
     */
    private val disposables = CompositeDisposable()
    /**
     * Counts flow() calls so each call registers a new token; the two flows in the analysis test
     * get token-1 and token-2.
     */
    private var tokens = 0

    @Before
    fun setUp() {
        // Points the shared default settings at the server's new address before any DiProvider is
        // built, since flow passes DiSettings.DEFAULT to each one.
        DiSettings.DEFAULT.apiBaseUrl = server.start()
    }

    @After
    fun tearDown() {
        // Ends the test's subscriptions before the server stops answering.
        disposables.dispose()
        server.shutdown()
    }

    /** A DI for a new token, loaded as the view model loads it, partner initialized. */
    private fun flow(partner: Partner = Partner()): Pair<DiProvider, InitialLoadingResult> {
        val token = "token-${++tokens}"
        // Registers the partner's settings under the token, so the loading below sees that
        // partner.
        server.addToken(token, partner)
        val di = DiProvider(app, DiSettings.DEFAULT, CompositeDisposable(), disposables, CompositeDisposable())
        val settings = GallazaSettings.GallazaBuilder().withAuthToken(token).build()
        // The token goes into the DI's user details before the loading use cases, which are handed
        // the same store, make their requests.
        di.storeUserDetails().store(settings, GallazaInternalSettings())
        val api = di.apiModule().apiService()
        // blockingGet waits on this thread until all four sources have answered, so result is
        // complete when partnerInitializer runs.
        val result = InitialLoadingUseCase(
            InitialDataSource(app, false), CountriesRemoteUseCase(api, di.storeUserDetails()),
            DocumentCountryUseCase(api, di.storeUserDetails()), DocumentTypeApi(api)
        ).load().blockingGet()
        di.partnerInitializer().initialize(settings, result.partnerInfo(), di.storeUserDetails())
        return di to result
    }

    /**
     * Reads back the token that flow stored, so requests and server lookups use the same one.
     */
    private val DiProvider.token get() = storeUserDetails().token

    /**
     * Idles the main looper until condition holds, and fails after awaitOnMainLooper's default of
     * 60 seconds.
     */
    private fun await(what: String, condition: () -> Boolean) = awaitOnMainLooper(what, condition = condition)

    /**
     * A 40x30 white bitmap. When usable, a 20x10 blue block (200 pixels, row stride 20) is written
     * at (5,5); otherwise it stays all white.
     */
    private fun photo(usable: Boolean = true) = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.WHITE)
        if (usable) setPixels(IntArray(200) { Color.BLUE }, 0, 20, 5, 5, 20, 10)
    }

    /**
     * The preparation runs on a Main scope, so its work advances only while await idles the main
     * looper.
     */
    private fun upload(di: DiProvider, step: String, steps: List<String>, usable: Boolean = true) =
        di.prepareDataForUploadingUseCase().prepare(CoroutineScope(Dispatchers.Main), photo(usable), false, step, steps)

    @Test
    fun initialLoadingReturnsPartnersCountriesAndDocumentTypes() {
        // GB is blacklisted and LV is the partner's country; only ID_CARD and PASSPORT are
        // offered, each with its own step list.
        val (_, result) = flow(Partner(documents = listOf("ID_CARD", "PASSPORT"), countriesBlacklist = listOf("GB"), country = "LV"))
        assertEquals(VerificationApiServer.COUNTRIES, result.countries().map { it.isoCode() })
        assertEquals(listOf("ID_CARD" to listOf("FRONT", "BACK", "FACE"), "PASSPORT" to listOf("FRONT", "FACE")),
            result.documentTypes().map { it.documentTypeEnum.name to it.uploadPhotoStepList })

        val info = result.partnerInfo()
        val formatted = FormatedCountriesUseCase(EventTracker)
            .format(info.countriesBlacklist, result.countries().toMutableList(), result.documentCountry().country, info.country)
        assertEquals(listOf("LT", "LV", "EE", "PL", "DE"), formatted.countries().map { it.isoCode() })
        assertEquals("LV", formatted.selectedCountry()?.isoCode())
    }

    @Test
    fun documentTypeIsSentAndTheSessionKeepsIt() {
        val (di, result) = flow()
        val passport = result.documentTypes().first { it.documentTypeEnum.name == "PASSPORT" }
        di.documentTypeSubmitter().submitDocumentType(passport, DocumentTypeRequest(di.token, "PASSPORT"), disposables)
        // Keeps the observable from before the answer; once the store returns a different
        // instance, the type counts as stored.
        val pending = di.identificationSessionStore().observeDataStored()

        await("document type sent") { di.identificationSessionStore().observeDataStored() !== pending }
        assertEquals("PASSPORT", server.session(di.token).documentType)
        // Besides reaching the server, the type lands in the global GallazaUserFlowController and
        // in the session store as the same object that was submitted.
        assertEquals("PASSPORT", GallazaUserFlowController.documentType)
        assertEquals(passport, di.identificationSessionStore().getDocumentTypeClass())
    }

    @Test
    fun authPollerEmitsStatusesUntilFinishedThenStops() {
        val (di, result) = flow()
        val steps = listOf("FRONT", "FACE")
        di.documentTypeSubmitter().submitDocumentType(result.documentTypes()[0], DocumentTypeRequest(di.token, "PASSPORT"), disposables)
        val statuses = mutableListOf<AuthenticationResultResponseInternal>()
        // Subscribing before any upload lets the list catch the PROCESSING status that comes
        // first.
        disposables.add(di.identificationSessionUIUseCase().observeAuthenticationResult().subscribe { statuses += it })
        await("processing status") { statuses.isNotEmpty() }
        assertEquals("PROCESSING", statuses[0].processingStatus)

        upload(di, "FRONT", steps)
        // FACE is uploaded all white; the finished result then marks FACE false, FRONT (uploaded
        // usable) true, and BACK, which is not a step, null.
        upload(di, "FACE", steps, usable = false)
        await("finished status") { statuses.last().processingStatus == "FINISHED" }
        val finished = statuses.last()
        assertEquals("DENIED", finished.identificationStatus)
        assertEquals(listOf(true, null, false), finished.retakeSteps.let { listOf(it.front, it.back, it.face) })

        // The count of status requests is taken after FINISHED and must not change over 2.5
        // seconds, which shows the polling stopped.
        val polls = server.hits("/api/status")
        Thread.sleep(2500)
        assertEquals(polls, server.hits("/api/status"))
    }

    @Test
    fun photoUploadReachesServerAndTrackerFinishes() {
        val (di, _) = flow()
        val steps = listOf("FRONT", "BACK", "FACE")
        val tracker = di.identificationStepsStateUIUseCase().uploadProgress
        steps.forEach { upload(di, it, steps) }

        await("uploads finished") { tracker.stateLiveData.value is IdentificationResultsState.Finished }
        assertEquals(100, tracker.stateLiveData.value!!.value.progress)
        // The server must hold exactly one photo key per step.
        assertEquals(steps.toSet(), server.session(di.token).photos.keys)
    }

    @Test
    fun documentAnalysisPresenterDismissesWithAnalysedTypeOrFails() {
        // Each call builds a new flow with document selection off and starts from the generic
        // other type, so the partner's analysedType decides the outcome.
        fun analyse(analysedType: String): List<DocumentAnalysisState> {
            val (di, _) = flow(Partner(showDocumentSelection = false, analysedType = analysedType))
            val other = OtherDocumentTypeFactory().createOtherDocumentType()
            di.identificationSessionStore().setDocumentType(other)
            val states = mutableListOf<DocumentAnalysisState>()
            disposables.add(di.documentAnalysisContract().getStates().subscribe { states += it })
            // The bitmap goes to the analysis contract and is followed by the FRONT upload;
            // exactly two states are expected, with ShowAnalysisState first.
            di.documentAnalysisContract().uploadBitmap(photo())
            upload(di, "FRONT", other.uploadPhotoStepList)
            await("analysis") { states.size == 2 }
            assertEquals(DocumentAnalysisState.ShowAnalysisState, states[0])
            return states
        }

        // ID_CARD replaces the other type. FRONT is already done, so the remaining steps are BACK
        // and FACE, while originalStepList keeps all three.
        val dismiss = analyse("ID_CARD")[1] as DocumentAnalysisState.DismissState
        assertEquals("ID_CARD", dismiss.documentType().documentTypeEnum.name)
        assertEquals(listOf("BACK", "FACE"), dismiss.documentType().uploadPhotoStepList)
        assertEquals(listOf("FRONT", "BACK", "FACE"), dismiss.documentType().originalStepList)

        // An analysed type the SDK does not know ends in ErrorState instead of a dismissal.
        assertEquals(DocumentAnalysisState.ErrorState, analyse("UNKNOWN_TYPE")[1])
    }

    @Test
    fun documentAnalysisRequesterAsksForRetryThenCompletes() {
        val (di, _) = flow(Partner(showDocumentSelection = false, analysedType = "PASSPORT"))
        val events = mutableListOf<DocumentAnalysisEvent>()
        disposables.add(di.documentRequestContract().getStates().subscribe { events += it })
        // Requesting follows the request. Observing before any upload yields Retry, and observing
        // after the FRONT upload has reached the server yields Completed.
        di.documentRequestContract().requestDocumentAnalysis()
        di.documentAnalysisStream().observe()
        await("retry") { events.size == 2 }

        upload(di, "FRONT", listOf("FRONT", "FACE"))
        await("upload") { server.session(di.token).frontUploads == 1 }
        di.documentAnalysisStream().observe()
        await("completed") { events.size == 3 }
        assertEquals(listOf(DocumentAnalysisEvent.Requesting, DocumentAnalysisEvent.Retry, DocumentAnalysisEvent.Completed), events)
    }

    @Test
    fun issuingCountryIsSetAndApiErrorReachesErrorUseCase() {
        val (di, _) = flow()
        di.setIssuingCountryUseCase().execute(CountrySetRequest("LT", di.token), disposables)
        await("country set") { server.session(di.token).country == "LT" && GallazaUserFlowController.issuingCountry == "LT" }

        // The server refuses XX, and its error reaches the error use case as an identifier.
        // ErrorMapper turns that identifier into COUNTRY_NOT_SUPPORTED with the generic server
        // message.
        di.setIssuingCountryUseCase().execute(CountrySetRequest("XX", di.token), disposables)
        await("error") { di.errorUiUseCase().identifiers.value != null }
        val error = ErrorMapper.map(di.errorUiUseCase().identifiers.value!!, app)
        assertEquals("COUNTRY_NOT_SUPPORTED", error.gallazaErrorResponse.identifier)
        assertEquals(app.getString(com.gallazaSdk.R.string.gallaza_error_server), error.gallazaErrorResponse.message)
    }
}
