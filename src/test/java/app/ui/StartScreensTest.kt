/*
 * Drives the SDK's first screens from HostAppActivity: the start screen, the document list, the
 * camera permission path and the language dialog. The stub starts while the field is initialised,
 * so DiSettings points at it before any test code runs. start registers a Partner with two
 * documents in LT, launches the SDK with optionally changed settings and waits for the start
 * screen. openDocumentList presses start and returns the list's two rows once the stub reports the
 * session started. Device opens the started activity, tracks which screens are shown and presses
 * back.
 */
package app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.internal.flow.di.DiSettings

/** The start screen, the document list and the language dialog, through the activity that the host starts. */
@RunWith(RobolectricTestRunner::class)
class StartScreensTest {
    private val server = VerificationApiServer().also { DiSettings.DEFAULT.apiBaseUrl = it.start() }
    private val device = Device()
    private lateinit var sdk: GallazaMainActivity

    @After
    fun tearDown() = server.shutdown()

    /** Starts the SDK as the host does, for a partner in Lithuania, and waits for the start screen. */
    private fun start(settings: GallazaSettings.() -> Unit = {}) {
        server.addToken(TOKEN, Partner(documents = listOf("PASSPORT", "ID_CARD"), country = "LT"))
        val host = Robolectric.buildActivity(HostAppActivity::class.java).setup().get()
        // apply(settings) lets a test change the built settings before the launch, as the language
        // test does.
        GallazaController.getInstance().startActivityForResult(host, 1, GallazaSettings.GallazaBuilder().withAuthToken(TOKEN).build().apply(settings))
        sdk = device.openStarted(host).get() as GallazaMainActivity
        device.await("the start screen") { INITIAL in device.screens }
    }

    private fun view(tag: String, id: Int): View = sdk.supportFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById(id)

    /** Starts identification on the start screen and returns the rows of the document list. */
    private fun openDocumentList(): List<TextView> {
        // The predefined country is shown by name, Lithuania for the partner's LT.
        assertEquals("Lithuania", (view(INITIAL, R.id.gallaza_textview_documents_issuing_country_selection_predefined_country_item_image) as TextView).text)
        view(INITIAL, R.id.gallaza_button_issuing_country_selection_predefined_country_start_identification).performClick()
        // The list alone is not enough: the wait also needs the stub to have recorded the session
        // start.
        device.await("the document list") { DOCUMENTS in device.screens && server.session(TOKEN).started }
        val list = view(DOCUMENTS, R.id.documentsRecyclerView) as RecyclerView
        // The rows are read only after the RecyclerView has laid out both children.
        device.await("the rows") { list.childCount == 2 }
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    @Test
    fun startOpensTheDocumentListAndAChosenTypeGoesToTheServerAndTheCamera() {
        start()
        val rows = openDocumentList()
        assertEquals(listOf("Passport", "ID card"), rows.map { it.text.toString() })
        // The permission is granted only here, so the click on the ID card row can open the
        // camera.
        shadowOf(sdk.application).grantPermissions(Manifest.permission.CAMERA)
        rows[1].performClick()
        device.await("the document camera") { Device.CAMERA in device.screens }
        device.await("the chosen type on the server") { server.session(TOKEN).documentType == "ID_CARD" }
    }

    @Test
    fun aDeniedCameraPermissionShowsTheSnackbarAndNoCameraAndBackReturnsToTheStart() {
        start()
        val row = openDocumentList()[0]
        row.performClick()
        // Without the permission, the first click on a row requests the camera permission instead
        // of opening the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(sdk).lastRequestedPermission.requestedPermissions[0])
        // The denial is delivered to the activity by hand, since no system dialog answers the
        // request.
        sdk.onRequestPermissionsResult(44444, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        // The second click after the denial is what shows the snackbar.
        row.performClick()
        device.idle()
        val message = sdk.getString(R.string.gallaza_permission_asks_to_provide_camera_permission_manually)
        // The snackbar is found by searching the whole decor view for a TextView with the
        // manual-permission message.
        device.await("the snackbar") { find(sdk.window.decorView) { it is TextView && it.text.toString() == message } }
        device.idle()
        assertFalse(Device.CAMERA in device.screens)
        // No document type reaches the server while the camera stays closed.
        assertNull(server.session(TOKEN).documentType)
        device.pressBack(sdk)
        device.await("the start screen again") { device.screens.last() == INITIAL }
    }

    @Test
    fun backClosesTheLanguageDialogAndAPickAppliesItsLocale() {
        start {
            // The UI is started in Lithuanian with language selection enabled, which makes the
            // language button available.
            customLocale = "lt"
            gallazaUISettingsV2.isLanguageSelectionNeeded = true
        }
        val language = view(INITIAL, R.id.gallaza_imageview_language_selection_button)
        language.performClick()
        device.await("the language dialog") { LANGUAGES in device.screens }
        device.pressBack(sdk)
        // Back removes the dialog fragment, and the locale stays unchanged.
        assertNull(sdk.supportFragmentManager.findFragmentByTag(LANGUAGES))

        assertEquals("lt", sdk.resources.configuration.locale.language)
        language.performClick()
        device.idle()
        val dialog = sdk.supportFragmentManager.findFragmentByTag(LANGUAGES) as DialogFragment
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.gallaza_recyclerview_language_selection)
        // The dialog lists one language, and picking it switches from lt to en.
        device.await("the languages") { list.childCount == 1 }
        list.getChildAt(0).performClick()
        device.await("the dialog to close") { sdk.supportFragmentManager.findFragmentByTag(LANGUAGES) == null }
        // The pick updates the controller's settings, the activity's configuration and the
        // application's configuration alike.
        assertEquals("en", GallazaController.getInstance().settings.customLocale)
        assertEquals("en", sdk.resources.configuration.locale.language)
        assertEquals("en", sdk.application.resources.configuration.locale.language)
    }

    /**
     * Depth-first search that stops at the first view for which match returns true.
     */
    private fun find(view: View, match: (View) -> Boolean): Boolean =
        match(view) || view is ViewGroup && (0 until view.childCount).any { find(view.getChildAt(it), match) }

    private companion object {
        const val TOKEN = "start-token"
        const val INITIAL = "IdentificationSessionInitialFragment"
        const val DOCUMENTS = "DocumentSelectionFragment"
        const val LANGUAGES = "LanguageSelectionFragment"
    }
}
