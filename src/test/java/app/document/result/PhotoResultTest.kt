/*
 * Takes a document photo through the SDK's main activity against the API stub and follows what the
 * photo result screen and the document analysis do next. capture registers the token with an
 * optional Partner setup, launches the SDK from a host activity and reaches the camera either by
 * choosing a type or, when type is null, through the start screen's button. It then presses the
 * shutter and waits for the result fragment with its next button enabled. next presses that button
 * and waits until the stub holds the FRONT photo, and awaitCameraFor waits for the camera to
 * return for a given step. The tests cover upload, retake, and the analysis dialog's success and
 * failure.
 */
package app.document.result

import testsupport.awaitOnMainLooper
import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import apistub.VerificationApiServer
import apistub.VerificationApiServer.Partner
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallazaSdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import java.time.Duration

/** The photo result screen and the document analysis, as the SDK's activity shows them after a capture. */
@RunWith(RobolectricTestRunner::class)
class PhotoResultTest {
    private val server = VerificationApiServer()
    /**
     * Assigned only by capture, so shown, view and step can only be used after capture has run.
     */
    private lateinit var activity: GallazaMainActivity

    @Before
    fun setUp() {
        DiSettings.DEFAULT.apiBaseUrl = server.start()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun await(what: String, condition: () -> Boolean) = awaitOnMainLooper(what, 20_000, Duration.ofMillis(50), condition)

    /**
     * Only a resumed fragment counts, so a fragment that exists but is paused or stopped reads as
     * not shown.
     */
    private fun shown(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag)?.isResumed == true
    /**
     * !! throws when no fragment has the tag, which is why callers wait on shown first.
     */
    private fun view(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    /**
     * A getter rather than a stored value, so each await condition reads the view model's current
     * step.
     */
    private val step get() = activity.mainViewModel.getCurrentStepName()

    /** Starts the SDK as a host app does for [partner], chooses a document ([type], or with none the start screen's button) and takes its photo. */
    private fun capture(partner: Partner = Partner(), type: String? = "ID_CARD"): View {
        server.addToken("token", partner)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        GallazaController.getInstance().startActivityForResult(host, 1, GallazaSettings.GallazaBuilder().withAuthToken("token").build())
        activity = Robolectric.buildActivity(GallazaMainActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val types = activity.mainViewModel.getDocumentTypes()
        await("document types") { types.value?.isNotEmpty() == true }
        // first throws if the partner offers no type with this name.
        if (type != null) activity.onDocumentTypeSelected(types.value!!.first { it.documentTypeEnum.name == type })
        else {
            // Document selection hidden: the start screen's button opens the camera.
            await("start screen") { shown(INITIAL) }
            view(INITIAL).findViewById<View>(R.id.gallaza_button_issuing_country_selection_predefined_country_start_identification).performClick()
        }
        await("camera") { shown(CAMERA) }
        view(CAMERA).findViewById<View>(R.id.takePictureButton).performClick()
        // The wait covers the enabled next button as well as the result fragment, so that
        // next(result) is not pressed while the button is still off.
        await("photo result") { shown(RESULT) && view(RESULT).findViewById<View>(R.id.nextButton).isEnabled }
        return view(RESULT)
    }

    private fun next(result: View) {
        result.findViewById<View>(R.id.nextButton).performClick()
        // Only the FRONT photo is awaited, because every test here calls next on the first
        // capture, which is the front side.
        await("front upload") { "FRONT" in server.session("token").photos }
    }

    private fun awaitCameraFor(side: String) {
        // All three conditions must hold together, so the wait is not met while the result
        // fragment is still resumed or the view model is on another step.
        await("camera for $side") { !shown(RESULT) && shown(CAMERA) && step == side }
        // Only the BACK and FRONT titles are known here; any other side would be checked against
        // the front title.
        assertEquals(if (side == "BACK") "Back of the document" else "Front of the document",
            view(CAMERA).findViewById<TextView>(R.id.document_overlay_title).text.toString())
    }

    @Test
    fun resultShowsThePhotoAndNextUploadsItAndAsksForTheBack() {
        val result = capture()
        val image = result.findViewById<ImageView>(R.id.gallaza_iv_document_photo_result)
        assertEquals(View.VISIBLE, image.visibility)
        // The cast throws if the image holds anything other than a BitmapDrawable, so the photo
        // must be shown as a bitmap.
        assertNotNull((image.drawable as BitmapDrawable).bitmap)

        next(result)
        awaitCameraFor("BACK")
    }

    @Test
    fun retakeReturnsToTheCameraForTheSameStep() {
        capture().findViewById<View>(R.id.recreateButton).performClick()
        awaitCameraFor("FRONT")
        // Retaking sends nothing, so the stub still has no photos for the session.
        assertTrue(server.session("token").photos.isEmpty())

        view(CAMERA).findViewById<View>(R.id.takePictureButton).performClick()
        await("the new photo's result") { shown(RESULT) }
    }

    @Test
    fun analysisDialogShowsThenTheAnalysedTypesStepsAreCurrent() {
        // With document selection hidden the capture goes through the start screen, and the stub
        // reports ID_CARD as the analysed type.
        next(capture(Partner(showDocumentSelection = false, analysedType = "ID_CARD"), type = null))
        // Checked straight after the FRONT upload is seen, while the analysis is still pending.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        awaitCameraFor("BACK")
        // The dialog is closed once the camera is back for BACK, and the analysed type has become
        // current.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
        assertEquals("ID_CARD", activity.mainViewModel.currentDocumentType!!.documentTypeEnum.name)
    }

    @Test
    fun analysisFailureShowsTheErrorDialogWhoseButtonGoesOn() {
        next(capture(Partner(showDocumentSelection = false, analysedType = "UNKNOWN_TYPE"), type = null))
        val message = activity.getString(R.string.gallaza_alert_message_document_analysis_information)
        // The wait matches on the error message, so an earlier dialog, or no dialog at all, keeps
        // it waiting instead of failing.
        await("error dialog") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() == message }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitCameraFor("BACK")
        // After the failure the flow continues to BACK with OTHER as the current type, not the
        // type reported by the stub.
        assertEquals("OTHER", activity.mainViewModel.currentDocumentType!!.documentTypeEnum.name)
    }

    private companion object {
        /**
         * Fragment tags that shown and view look up; they must match the tags the SDK uses when it
         * adds these screens.
         */
        const val INITIAL = "IdentificationSessionInitialFragment"
        const val CAMERA = "DocumentsCameraSessionFragment"
        const val RESULT = "DOCUMENT_PHOTO_RESULT_FRAGMENT"
    }
}
