/*
 * Follows a passport identification through its photo page to the face camera and on, using
 * HostAppActivity as the host and Device to open the started SDK activity and wait on its screens.
 * faceCamera registers a token with a Partner, starts identification, picks the first document,
 * captures FRONT and waits for the face camera. capture presses the shutter, waits for the photo
 * result of the expected step and passes that bitmap to onPhotoCaptured directly, in place of the
 * result screen's next button. The tests cover a plain face capture, a required liveness check
 * that ends the SDK with an error result, and the tint of the V2 shutter buttons.
 */
package app.ixsavan

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.resource.ResourceState
import apistub.VerificationApiServer
import apistub.VerificationApiServer.Partner
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallazaSdk.R
import example.Device
import example.HostAppActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.internal.flow.di.DiSettings
import testsupport.awaitOnMainLooper
import java.time.Duration

/** The face step after the passport's photo page, as the SDK's activity shows it. */
@RunWith(RobolectricTestRunner::class)
class FaceCameraTest {
    private val server = VerificationApiServer()
    private val device = Device()
    /**
     * Built as each test instance is created, before setUp runs; JUnit makes a new instance for
     * each test, so every test gets a fresh host.
     */
    private val host = Robolectric.buildActivity(HostAppActivity::class.java).setup().get()

    @Before
    fun setUp() {
        DiSettings.DEFAULT.apiBaseUrl = server.start()
        // Replaces the controller's settings with defaults, since getInstance hands out state that
        // persists between tests.
        GallazaController.getInstance().settings = GallazaSettings()
    }

    @After
    fun tearDown() = server.shutdown()

    /** Presses the take-photo button of the camera shown under [tag]. */
    private fun takePhoto(sdk: GallazaMainActivity, tag: String) {
        val screen = sdk.supportFragmentManager.findFragmentByTag(tag)!!
        // The click only counts once the camera fragment has resumed.
        device.await("the $tag to resume") { screen.isResumed }
        screen.requireView().findViewById<View>(R.id.takePictureButton).performClick()
    }

    /** Takes the [step]'s photo and, as its result screen's next does, hands it on. */
    private fun capture(sdk: GallazaMainActivity, tag: String, step: String) {
        takePhoto(sdk, tag)
        // The wait matches on the step, because during the face capture the live data may still
        // hold the FRONT photo.
        device.await("the $step photo") { photo(sdk)?.step() == step }
        sdk.mainViewModel.onPhotoCaptured(photo(sdk)!!.bitmap(), false)
    }

    /**
     * Null while the photo result is absent or not a success.
     */
    private fun photo(sdk: GallazaMainActivity) =
        (sdk.mainViewModel.getPhotoResult().value as? ResourceState.SuccessResource)?.value

    /** Opens the SDK for a passport and goes through its photo page to the face camera. */
    private fun faceCamera(partner: Partner): GallazaMainActivity {
        server.addToken("token", partner)
        host.startIdentification("token")
        val sdk = device.openStarted(host).get() as GallazaMainActivity
        device.pickFirstDocument(sdk)
        capture(sdk, Device.CAMERA, "FRONT")
        device.await("the face camera") { FACE_CAMERA in device.screens }
        return sdk
    }

    @Test
    fun faceCaptureIsCroppedUploadedAndTheResultsShow() {
        val sdk = faceCamera(Partner(documents = listOf("PASSPORT")))
        val face = sdk.supportFragmentManager.findFragmentByTag(FACE_CAMERA)!!.requireView()
        // The expected text is the instruction template filled with the face step's name, exactly
        // as the screen shows it.
        assertEquals("Place the Your face inside the frame.", face.findViewById<TextView>(R.id.camera_session_information_text_view).text.toString())

        capture(sdk, FACE_CAMERA, "FACE")

        device.await("the face upload") { "FACE" in server.session("token").photos }
        device.await("the results screen") { "AuthenticationFragment" in device.screens }
        // Without liveness the licence endpoint is never called.
        assertEquals(0, server.hits("/api/liveness-license"))
    }

    @Test
    fun requiredLivenessEndsInTheLivenessErrorAfterTheLicenceIsRefused() {
        val sdk = faceCamera(Partner(documents = listOf("PASSPORT"), liveness = true))
        // The shutter is pressed only after the licence request has reached the stub.
        device.await("the licence") { server.hits("/api/liveness-license") > 0 }

        takePhoto(sdk, FACE_CAMERA)
        device.await("the SDK to finish") { sdk.isFinishing }
        // Device hands the finished SDK's result back to the host, where host.result reads it.
        device.returnResult(host, sdk)

        // Only the text before the first colon is compared, so the rest of the result is left
        // unchecked.
        assertEquals("ERROR_CODE, error FACE_LIVENESS_ERROR", host.result!!.substringBefore(":"))
        // The face photo is never uploaded when liveness fails.
        assertTrue("FACE" !in server.session("token").photos)

        // The liveness error's own delay is not kept for a later error, which waits the usual second.
        host.startIdentification("unknown")
        // The second start uses an unregistered token, so the new activity receives an API error.
        val next = device.openStarted(host).get() as GallazaMainActivity
        awaitOnMainLooper("the API error") { next.mainViewModel.errorLiveData.value != null }
        // Advances the main looper clock by one second, after which the activity must be
        // finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue(next.isFinishing)
    }

    /** The V2 take-photo button of the camera shown under [tag] has the tint colour of its state. */
    private fun assertTint(sdk: GallazaMainActivity, tag: String, unfocused: Int, focused: Int) {
        val button = sdk.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
            .findViewById<ImageView>(R.id.gallaza_fab_camera_preview_session_take_photo)
        // The expected colour follows the button's state: the unfocused colour when it is enabled,
        // the focused colour when it is not.
        val colour = ContextCompat.getColor(sdk, if (button.isEnabled) unfocused else focused)
        // Compared by equality with a filter built from that colour and SRC_ATOP.
        assertEquals(PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_ATOP), button.colorFilter)
    }

    @Test
    fun v2TakePhotoButtonsAreTintedWithTheColourOfTheirState() {
        server.addToken("token", Partner(documents = listOf("PASSPORT")))
        // The V2 start, picked below by the row labelled Passport, leads to the V2 camera layouts
        // whose shutter button assertTint reads.
        host.startIdentificationV2("token")
        val sdk = device.openStarted(host).get() as GallazaMainActivity
        device.startAndPick(sdk, "Passport")
        assertTint(sdk, Device.CAMERA, R.color.gallazaDocumentCameraPreviewSessionTakePhotoButtonUnFocusedTintColor,
            R.color.gallazaDocumentCameraPreviewSessionTakePhotoButtonFocusedTintColor)
        // The face camera's button is only checked after the document photo has been taken and the
        // flow has moved on.
        device.takePhotoAndGoOn(sdk, Device.CAMERA)
        device.await("the face camera") { sdk.supportFragmentManager.findFragmentByTag(FACE_CAMERA)?.isResumed == true }

        assertTint(sdk, FACE_CAMERA, R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonUnFocusedTintColor,
            R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonFocusedTintColor)
    }

    private companion object {
        const val FACE_CAMERA = "FACE_CAMERA_SESSION_FRAGMENT"
    }
}
