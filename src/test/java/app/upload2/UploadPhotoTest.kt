/*
 * Drives the V2 flow under Robolectric, from the host's start call to the back-side camera, with
 * the front photo picked from the gallery instead of taken. A local VerificationApiServer answers
 * the flow; its URL goes into DiSettings before each test. Screens are found by fragment tag and
 * count only while resumed. Each step waits on the main looper for the next screen. The picked
 * image is half red and half blue, which lets the test check that cropping kept both halves.
 */
package app.upload2

import testsupport.awaitOnMainLooper
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import apistub.VerificationApiServer
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.api.initialization.GallazaSettingsV2
import com.gallaza.gallazaSdk.api.logging.GallazaSDKLoggingSettings
import com.gallaza.gallazaSdk.api.ui.GallazaUISettingsV2
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallazaSdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import sdk.internal.flow.di.DiSettings
import java.io.File
import java.time.Duration

/** A photo picked from the gallery instead of the camera's, in the V2 design that offers it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UploadPhotoTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = VerificationApiServer()
    private lateinit var activity: GallazaMainActivity

    @Before
    fun setUp() {
        // The URL that server.start() returns becomes the API base URL, so the flow under test
        // talks to this server. It must be set before the SDK is started.
        DiSettings.DEFAULT.apiBaseUrl = server.start()
        server.addToken("token")
        // Camera permission is granted up front because the flow opens the document camera before
        // the gallery is reached.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Polls condition on the main looper in 50 ms steps for up to 30 000 ms, naming what if it
     * never holds.
     */
    private fun await(what: String, condition: () -> Boolean) = awaitOnMainLooper(what, 30_000, Duration.ofMillis(50), condition)

    /**
     * Gives the view of the fragment with this tag only while that fragment is resumed. A fragment
     * that is still attached but paused or being replaced gives null, so waits on it track the
     * screen actually in front.
     */
    private fun screen(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag)?.takeIf { it.isResumed }?.view

    /** A gallery photo, its left half red and its right half blue. */
    private fun galleryPhoto(): Uri {
        // 1200×800 image: the red fill covers columns 0..599, and the rectangle from x=600 to 1200
        // repaints columns 600..1199 blue.
        val photo = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888)
        photo.eraseColor(Color.RED)
        Canvas(photo).drawRect(600f, 0f, 1200f, 800f, Paint().apply { color = Color.BLUE })
        val file = File(app.cacheDir, "picked.png")
        // PNG is lossless, so the exact red and blue come back when the picked file is decoded.
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun pickedFrontPhotoIsCroppedUploadedAndTheBackCameraOpens() {
        // A bare Activity serves as the host; its shadow records the intent that the SDK start
        // call launches.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        GallazaController.getInstance().startActivityForResultV2(host, 1,
            GallazaSettingsV2("token", null, GallazaUISettingsV2(), GallazaSDKLoggingSettings.GallazaSDKLoggingEnum.NONE))
        // The SDK's activity is built from the intent the host started, as Android would launch
        // it.
        activity = Robolectric.buildActivity(GallazaMainActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val types = activity.mainViewModel.getDocumentTypes()
        await("document types") { types.value?.isNotEmpty() == true }
        // Selects the type by its enum name; first throws if the server's list has no ID_CARD.
        activity.onDocumentTypeSelected(types.value!!.first { it.documentTypeEnum.name == "ID_CARD" })
        await("front camera") { screen(CAMERA) != null }

        screen(CAMERA)!!.findViewById<View>(R.id.gallaza_imageview_camera_preview_session_upload_photo).performClick()
        // Clicking the upload icon must have started an activity for a result. The assertion
        // requires it to be a pick over external media images.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK to MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.intent.action to picker.intent.data)
        // Answers the pick as if the user chose the file written by galleryPhoto.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(galleryPhoto()))
        await("picked photo in its frame") {
            // The cropping rectangle turning visible marks that the picked photo has loaded in the
            // upload screen.
            screen(UPLOAD)?.findViewById<View>(R.id.gallaza_imageview_upload_cropping_rectangle)?.visibility == View.VISIBLE
        }

        screen(UPLOAD)!!.findViewById<View>(R.id.gallaza_button_upload_continue).performClick()
        await("photo result") { screen(RESULT)?.findViewById<View>(R.id.gallaza_button_photo_result_next_step)?.isEnabled == true }
        val cropped = (screen(RESULT)!!.findViewById<ImageView>(R.id.gallaza_imageview_document_photo_result_image).drawable as BitmapDrawable).bitmap
        // Samples the middle row at both edges. Red at x=0 and blue at the last column show that
        // the crop still spans both halves of the picked image.
        assertEquals(Color.RED to Color.BLUE, cropped.getPixel(0, cropped.height / 2) to cropped.getPixel(cropped.width - 1, cropped.height / 2))

        screen(RESULT)!!.findViewById<View>(R.id.gallaza_button_photo_result_next_step).performClick()
        // The server's session for the token records each uploaded photo under its step name.
        await("front upload") { "FRONT" in server.session("token").photos }
        // Both checks are needed: the camera screen has the same tag for the front and the back,
        // so only the step name tells them apart.
        await("back camera") { screen(CAMERA) != null && activity.mainViewModel.getCurrentStepName() == "BACK" }
    }

    private companion object {
        /**
         * Fragment tags that screen() looks up.
         */
        const val CAMERA = "DocumentsCameraSessionFragment"
        const val UPLOAD = "UploadPhotoFragment"
        const val RESULT = "DOCUMENT_PHOTO_RESULT_FRAGMENT"
    }
}
