/*
 * Exercises the identification results fragment and the CameraSessionViewModel it reads, without
 * the SDK's own activity. Host is a bare AppCompatActivity with the SDK theme that records the
 * retry callback. choose registers a token with the API stub, stores matching settings on the
 * controller, builds Host, gets the view model scoped to it, sets it up and sends a chosen
 * document type, waiting until the stub holds it. upload feeds synthetic bitmaps, and showResults
 * adds the fragment synchronously. The tests check an approved verdict with its steps and
 * progress, a denial's retry path, and an error raised while the results are polled.
 */
package app.identification.results.ui

import testsupport.awaitOnMainLooper
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import apistub.VerificationApiServer
import app.identification.results.viewmodel.ResultsViewModel
import app.photo.CameraSessionViewModel
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsState
import com.gallaza.idenfysdk.core.internal.settings.GallazaInternalSettings
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallazaSdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.internal.flow.di.DiSettings

@RunWith(RobolectricTestRunner::class)
class IdentificationResultsTest {
    /**
     * Hosts the fragment and implements its RetryListener, so the fragment's retry request lands
     * in retry.
     */
    internal class Host : AppCompatActivity(), IdentificationResultsFragment.RetryListener {
        var retry: Boolean? = null
        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate so that views inflated later resolve the
            // SDK's attributes.
            setTheme(R.style.GallazaTheme)
            super.onCreate(savedInstanceState)
        }
        /**
         * Stores the argument as given, so null still means the callback never ran.
         */
        override fun onRetryRequested(retryAllowed: Boolean?) { retry = retryAllowed }
    }

    private val server = VerificationApiServer()
    private lateinit var host: Host
    private lateinit var vm: CameraSessionViewModel

    @Before
    fun setUp() {
        DiSettings.DEFAULT.apiBaseUrl = server.start()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun await(what: String, condition: () -> Boolean) = awaitOnMainLooper(what, condition = condition)

    /** The flow up to the chosen document type sent, as the activity drives the view model. */
    private fun choose(token: String, type: String) {
        server.addToken(token)
        val settings = GallazaSettings.GallazaBuilder().withAuthToken(token).build()
        // The controller and setupViewModel get the same settings object, so both see one token.
        GallazaController.getInstance().settings = settings
        host = Robolectric.buildActivity(Host::class.java).setup().get()
        // Scoped to host, the activity that showResults later adds the fragment to.
        vm = ViewModelProviders.of(host).get(CameraSessionViewModel::class.java)
        vm.setupViewModel(settings, GallazaInternalSettings(), false)
        // Without this call, the error test would have no value to wait for in errorLiveData.
        vm.observeErrors()
        await("document types") { vm.getDocumentTypes().value != null }
        vm.setDocumentTypeNow(vm.getDocumentTypes().value!!.first { it.documentTypeEnum.name == type })
        // Choosing a type alone does not send it; navigateNext does, and the wait below checks
        // that the stub received it.
        vm.navigateNext()
        await("document type sent") { server.session(token).documentType == type }
    }

    /**
     * Each argument uploads one 40×30 white bitmap, and true adds a single blue pixel at (3, 3).
     * For an ID card, upload(true, true, false) sends FRONT and BACK marked and FACE plain white,
     * and FACE is the retake step that the denial test expects.
     */
    private fun upload(vararg usable: Boolean) = usable.forEach {
        vm.uploadDocumentPhoto(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            if (it) setPixel(3, 3, Color.BLUE)
        })
    }

    private fun showResults(): IdentificationResultsFragment = IdentificationResultsFragment().also {
        // commitNow runs the transaction at once, so the fragment's view exists when the next line
        // reads it.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
    }

    private fun IdentificationResultsFragment.title() = requireView().findViewById<TextView>(R.id.titleTextView).text.toString()

    @Test
    fun approvedVerdictIsShownAndPublishedWithTheStepsAndProgress() {
        choose("approved", "PASSPORT")
        upload(true, true)
        // Only a custom bold typeface is set: the title uses it.
        vm.sdkSettings.setCustomTypefaceBold(Typeface.MONOSPACE)
        val fragment = showResults()
        assertEquals(Typeface.MONOSPACE, fragment.requireView().findViewById<TextView>(R.id.titleTextView).typeface)
        val results = ViewModelProviders.of(fragment).get(ResultsViewModel::class.java)
        // PASSPORT has no back side, so its steps are FRONT and FACE.
        assertEquals(listOf("FRONT", "FACE"), results.steps.value!!.map { it.nameTag })

        // The verdict comes from the stub asynchronously, after the fragment is shown.
        await("verdict") { vm.authenticationResultData.value != null }
        assertEquals("APPROVED", vm.authenticationResultData.value!!.identificationStatus)
        assertEquals(host.getString(R.string.gallaza_identification_results_title_identification_status_success), fragment.title())
        // Once approved, the results state is Finished with progress at 100.
        assertEquals(100, (results.uiState.value as IdentificationResultsState.Finished).value.progress)
    }

    @Test
    fun denialWithRetakeStepsLeadsToTheRetryPathWithThoseSteps() {
        choose("denied", "ID_CARD")
        upload(true, true, false)
        val fragment = showResults()
        // This test reads authenticationResult, because the close click below is expected to clear
        // authenticationResultData.
        await("verdict") { vm.authenticationResult != null }
        assertEquals("DENIED", vm.authenticationResult!!.identificationStatus)
        assertEquals(host.getString(R.string.gallaza_identification_results_title_identification_status_error), fragment.title())
        // The denial carries no error message: the default one shows, with the button that goes on.
        assertEquals("The identification was not approved.", fragment.requireView().findViewById<TextView>(R.id.descriptionTextView).text.toString())
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<TextView>(R.id.btnClose).visibility)

        fragment.requireView().findViewById<TextView>(R.id.btnClose).performClick()
        // The fragment reports retry allowed, and the retake steps reduce to FACE alone.
        assertEquals(true, host.retry)
        assertEquals(listOf(Step.FACE), vm.getRetakeSteps(vm.authenticationResult!!.retakeSteps))
        // Cleared after the retry click.
        assertEquals(null, vm.authenticationResultData.value)
    }

    @Test
    fun serverErrorWhilePollingReachesTheViewModelAndTheScreen() {
        choose("refused", "PASSPORT")
        // Replaces the stored user details with an unregistered token, so requests made after this
        // point fail with AUTH_TOKEN_NOT_VALID.
        vm.diProvider.storeUserDetails().store(GallazaSettings.GallazaBuilder().withAuthToken("unknown").build(), GallazaInternalSettings())
        val fragment = showResults()
        await("error") { vm.errorLiveData.value != null }
        assertEquals("AUTH_TOKEN_NOT_VALID", vm.errorLiveData.value!!.gallazaErrorResponse.identifier)
        // The error gives the same error title as a denial.
        assertEquals(host.getString(R.string.gallaza_identification_results_title_identification_status_error), fragment.title())
    }
}
