/*
 * Drives the SDK's main activity under Robolectric against a local stub of the verification API,
 * from the host's start call up to the document camera, and checks what that camera screen shows
 * and does. Before each test the stub is started, DiSettings.DEFAULT is pointed at its base URL,
 * the token is registered and the camera permission is granted; tearDown shuts the stub down.
 * cameraScreen is the shared path: it launches the SDK from a plain host activity, waits for the
 * document types, selects one by enum name and waits for the camera fragment to resume. The tests
 * then check the step text, the back button's restart dialog, the capture result and the
 * passport's instruction sheet.
 */
package app.document.result

import testsupport.awaitOnMainLooper
import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import apistub.VerificationApiServer
import app.analysis.AnalysisResult
import app.resource.ResourceState
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.instructions.ui.utils.TopSheetBehavior
import com.gallazaSdk.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sdk.internal.flow.di.DiSettings

/** The document camera as the SDK's activity shows it after a document type is chosen. */
@RunWith(RobolectricTestRunner::class)
class DocumentCameraTest {
    private val server = VerificationApiServer()

    @Before
    fun setUp() {
        // The base URL has to be set before any activity is built, so that the SDK's requests
        // reach this stub.
        DiSettings.DEFAULT.apiBaseUrl = server.start()
        // cameraScreen builds the SDK settings with this same token.
        server.addToken("token")
        // Granted up front so that choosing a type opens the camera without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Passes a 50 ms step to awaitOnMainLooper, along with the label and the condition.
     */
    private fun await(what: String, condition: () -> Boolean) = awaitOnMainLooper(what, step = java.time.Duration.ofMillis(50), condition = condition)

    /** Starts the SDK as a host app does, chooses [type] and returns the camera screen's view. */
    private fun cameraScreen(type: String): Pair<GallazaMainActivity, View> {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        GallazaController.getInstance().startActivityForResult(host, 1, GallazaSettings.GallazaBuilder().withAuthToken("token").build())
        // The SDK activity is built from the intent that the controller started from the host, so
        // it receives whatever startActivityForResult put into that intent.
        val activity = Robolectric.buildActivity(GallazaMainActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val viewModel = activity.mainViewModel
        await("document types") { viewModel.getDocumentTypes().value?.isNotEmpty() == true }
        // first throws if the stub offers no type with this enum name, so type must be one of the
        // loaded names.
        activity.onDocumentTypeSelected(viewModel.getDocumentTypes().value!!.first { it.documentTypeEnum.name == type })
        await("camera screen") { activity.supportFragmentManager.findFragmentByTag("DocumentsCameraSessionFragment")?.isResumed == true }
        // The lookup is repeated after the wait, and requireView is safe because the fragment has
        // already resumed.
        return activity to activity.supportFragmentManager.findFragmentByTag("DocumentsCameraSessionFragment")!!.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun cameraShowsTheStepTitleAndInstructionAndBackAsksToRestart() {
        val (activity, view) = cameraScreen("ID_CARD")
        // ID_CARD opens on its front step, so the overlay title and the instruction both name the
        // front side.
        assertEquals("Front of the document", view.text(R.id.document_overlay_title))
        assertEquals("Place the Front side of the document inside the frame.", view.text(R.id.camera_session_information_text_view))

        view.findViewById<View>(R.id.backImage).performClick()
        // Idling the looper runs the click's posted work, so the dialog exists before
        // getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.gallaza_alert_message_restart_identification_information),
            dialog.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun captureYieldsTheCroppedPhotoOfTheStep() {
        val (activity, view) = cameraScreen("ID_CARD")
        val results = mutableListOf<ResourceState<AnalysisResult>>()
        // observeForever records every emitted state, including those before success, which is why
        // the wait checks any entry rather than the first.
        activity.mainViewModel.getPhotoResult().observeForever { results += it }
        view.findViewById<View>(R.id.takePictureButton).performClick()
        await("photo result") { results.any { it is ResourceState.SuccessResource } }

        // Reads the last state and casts it, which assumes nothing other than a success was
        // emitted after the one awaited.
        val photo = (results.last() as ResourceState.SuccessResource).value
        assertEquals("FRONT", photo.step())
        // The test takes a width under 640 as its check that the photo was cropped.
        assertTrue(photo.bitmap()!!.width < 640)
    }

    @Test
    fun passportInstructionSheetExpandsAndCollapses() {
        val (_, view) = cameraScreen("PASSPORT")
        val sheet = TopSheetBehavior.from(view.findViewById<View>(R.id.gallaza_constraintLayout_instructions_top_sheet_root))
        // The passport screen opens with its instruction sheet expanded, and one tap on the expand
        // control collapses it.
        await("sheet expanded") { sheet.state == BottomSheetBehavior.STATE_EXPANDED }
        assertEquals("Passport photo page", view.text(R.id.document_overlay_title))

        view.findViewById<View>(R.id.gallaza_iv_instructions_expand_top_layout).performClick()
        await("sheet collapsed") { sheet.state == BottomSheetBehavior.STATE_COLLAPSED }
    }
}
