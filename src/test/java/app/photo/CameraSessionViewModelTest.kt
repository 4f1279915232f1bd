/*
 * Tests CameraSessionViewModel directly, scoped to a plain AppCompatActivity with the SDK theme,
 * against the API stub. setUp registers vm-token, gives the same settings to the controller and to
 * setupViewModel, and waits for the document types, so every test starts with the partner's data
 * loaded. chooseIdCard repeats what the activity does on a choice: it consumes the navigation
 * event and calls navigateNext. The tests walk the ID card's steps, count capture retries, upload
 * a photo and check that an API error arrives.
 */
package app.photo

import testsupport.awaitOnMainLooper
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import apistub.VerificationApiServer
import app.ui.variant.SealedOption
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.countriesselection.ui.model.CountryEnum
import com.gallaza.gallazaSdk.countriesselection.ui.model.CountryItem
import com.gallaza.idenfysdk.core.internal.settings.GallazaInternalSettings
import com.gallazaSdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.internal.flow.di.DiSettings

@RunWith(RobolectricTestRunner::class)
class CameraSessionViewModelTest {
    private val server = VerificationApiServer()
    private lateinit var vm: CameraSessionViewModel

    @Before
    fun setUp() {
        DiSettings.DEFAULT.apiBaseUrl = server.start()
        server.addToken("vm-token")
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is applied to the activity before setup runs its onCreate.
        controller.get().setTheme(R.style.GallazaTheme)
        vm = ViewModelProviders.of(controller.setup().get()).get(CameraSessionViewModel::class.java)
        val settings = GallazaSettings.GallazaBuilder().withAuthToken("vm-token").build()
        GallazaController.getInstance().settings = settings
        vm.setupViewModel(settings, GallazaInternalSettings(), false)
        // Every test depends on the document types, so setUp does not return until they have
        // loaded.
        await("initial data") { vm.getDocumentTypes().value != null }
    }

    @After
    fun tearDown() = server.shutdown()

    private fun await(what: String, condition: () -> Boolean) = awaitOnMainLooper(what, condition = condition)

    /** Chooses the ID card; as the activity does, the navigation event moves to its first step. */
    private fun chooseIdCard() {
        vm.setDocumentTypeNow(vm.getDocumentTypes().value!!.first { it.documentTypeEnum.name == "ID_CARD" })
        // getContentIfNotHandled consumes the event, so a second read would return nothing; the
        // choice must lead to the camera session.
        assertEquals(SealedOption.CameraSession, vm.navigationEventLiveData.value!!.getContentIfNotHandled())
        vm.navigateNext()
    }

    @Test
    fun setupLoadsThePartnersCountriesAndDocumentTypes() {
        assertEquals(VerificationApiServer.COUNTRIES, vm.getCountries().value!!.data!!.map { it.isoCode() })
        // Order matters: the types arrive with PASSPORT first.
        assertEquals(listOf("PASSPORT", "ID_CARD"), vm.getDocumentTypes().value!!.map { it.documentTypeEnum.name })
    }

    @Test
    fun chosenTypeSetsTheStepsWalksToTheFaceAndThenToResults() {
        chooseIdCard()
        assertEquals("FRONT", vm.getCurrentStepName())
        assertTrue(vm.navigateToDocumentCameraEvent.value!!)
        // The chosen type is sent to the stub asynchronously, after navigateNext.
        await("document type sent") { server.session("vm-token").documentType == "ID_CARD" }

        // Each navigateNext advances one step: FRONT to BACK to FACE, and from FACE on to the
        // results.
        vm.navigateNext()
        assertEquals("BACK", vm.getCurrentStepName())
        vm.navigateNext()
        assertEquals("FACE", vm.getCurrentStepName())
        assertTrue(vm.navigateToFaceCameraEvent.value!!)
        vm.navigateNext()
        assertTrue(vm.navigateToResultsEvent.value!!)
    }

    @Test
    fun captureRetriesAllowFiveThenReset() {
        // Document retries allow five, refuse the sixth and allow the seventh, so a refusal resets
        // the count. For face capture only the first refusal after five is checked.
        assertEquals(listOf(true, true, true, true, true, false, true), List(7) { vm.canRetryDocumentCapture() })
        assertEquals(listOf(true, true, true, true, true, false), List(6) { vm.canRetryFaceCapture() })
    }

    @Test
    fun capturedPhotoIsUploadedToTheServer() {
        chooseIdCard()
        // A gray 40×30 bitmap with one red pixel at (3, 3).
        val photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY); setPixel(3, 3, Color.RED) }
        vm.onPhotoCaptured(photo, false)
        await("upload") { "FRONT" in server.session("vm-token").photos }
        // A successful upload moves the view model to the next step.
        assertEquals("BACK", vm.getCurrentStepName())
    }

    @Test
    fun anApiErrorReachesTheErrorLiveData() {
        vm.observeErrors()
        // The stub rejects FR, and observeErrors routes that error into errorLiveData.
        vm.setCountry(CountryItem(CountryEnum.fromIso("FR")!!, "France", 0))
        await("error") { vm.errorLiveData.value != null }
        assertEquals("COUNTRY_NOT_SUPPORTED", vm.errorLiveData.value!!.gallazaErrorResponse.identifier)
        // The rejected country is not saved on the session.
        assertFalse(server.session("vm-token").country == "FR")
    }
}
