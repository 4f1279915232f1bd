/*
 * Takes a user through the whole verification, from HostAppActivity's call to the result it
 * receives. Device taps through the screens against a local VerificationApiServer. One test passes
 * an ID card straight through. The other sets Fotoapparat.standInPhoto to a blank white bitmap for
 * the back, expects DENIED, retakes the back from the results screen and then expects approval.
 * tearDown clears that photo so it does not carry into later tests.
 */
package example

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import androidx.lifecycle.ViewModelProviders
import apistub.VerificationApiServer
import app.identification.results.viewmodel.ResultsViewModel
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallazaSdk.R
import io.fotoapparat.Fotoapparat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sdk.internal.flow.di.DiSettings

/** The whole verification as a user goes through it, from the host app's call to the result it gets back. */
@RunWith(RobolectricTestRunner::class)
class WholeFlowTest {
    private val server = VerificationApiServer()
    private val device = Device()
    private val host = Robolectric.buildActivity(HostAppActivity::class.java).setup().get()

    @Before
    fun setUp() {
        DiSettings.DEFAULT.apiBaseUrl = server.start()
        server.addToken("token")
    }

    @After
    fun tearDown() {
        // Cleared even when a test fails midway, because the value set on Fotoapparat outlives the
        // test.
        Fotoapparat.standInPhoto = null
        server.shutdown()
    }

    private fun start(): GallazaMainActivity {
        host.startIdentification("token")
        return device.openStarted(host).get() as GallazaMainActivity
    }

    private fun awaitResult(sdk: GallazaMainActivity) {
        device.await("the SDK's result") { sdk.isFinishing }
        device.returnResult(host, sdk)
    }

    @Test
    fun classicFlowFromTheHostsCallToTheApprovedResult() {
        val sdk = start()
        device.verifyWithIdCard(sdk)
        // Reads the steps from the results fragment's ResultsViewModel. The lambda gives null
        // until that fragment exists and its steps are set.
        val steps = { sdk.supportFragmentManager.findFragmentByTag(RESULTS)?.let { ViewModelProviders.of(it).get(ResultsViewModel::class.java).steps.value } }
        device.await("the results screen's steps") { steps() != null }
        // The order matches the order in which verifyWithIdCard took the photos.
        assertEquals(listOf("FRONT", "BACK", "FACE"), steps()!!.map { it.nameTag })
        awaitResult(sdk)

        // The server must hold exactly three photos, one per step.
        assertEquals(setOf("FRONT", "BACK", "FACE"), server.session("token").photos.keys)
        assertEquals("AUTHENTICATION_RESULT_CODE, identification APPROVED", host.result)
    }

    @Test
    fun anUnusableBackIsDeniedAndAfterItsRetakeApproved() {
        val sdk = start()
        device.startAndPick(sdk, "ID card")
        device.takePhotoAndGoOn(sdk, Device.CAMERA)
        // The back camera sees a blank page.
        Fotoapparat.standInPhoto = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        device.takePhotoAndGoOn(sdk, Device.CAMERA)
        Fotoapparat.standInPhoto = null
        device.takePhotoAndGoOn(sdk, Device.FACE_CAMERA)
        device.await("the denial") { sdk.mainViewModel.authenticationResult?.identificationStatus == "DENIED" }
        val retake = { sdk.supportFragmentManager.findFragmentByTag(RESULTS)!!.requireView().findViewById<View>(R.id.btnClose) }
        device.await("the retake button") { retake().isShown }

        retake().performClick()
        // The retake returns to the document camera, and BACK as the current step shows that only
        // the denied side is taken again.
        device.await("the camera") { device.screens.last() == Device.CAMERA }
        assertEquals("BACK", sdk.mainViewModel.getCurrentStepName())
        device.takePhotoAndGoOn(sdk, Device.CAMERA)
        awaitResult(sdk)

        assertEquals("AUTHENTICATION_RESULT_CODE, identification APPROVED", host.result)
    }

    private companion object {
        /**
         * Tag of the results fragment, which holds both ResultsViewModel and the retake button.
         */
        const val RESULTS = "AuthenticationFragment"
    }
}
