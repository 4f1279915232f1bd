/*
 * Runs the SDK's main activity under Robolectric, launched from HostAppActivity against a local
 * VerificationApiServer. The tests cover the start screens, the layout choice, exits, errors,
 * results, backgrounding, parceling and recreation. Device opens what the host started, records
 * the tags of resumed screens and presses back and dialog buttons. The finish helper waits for the
 * SDK to finish and hands its result back, so host.result holds the readable outcome. Each test
 * sets the server URL, a fresh token and blank GallazaSettings on the controller singleton, so no
 * state carries over between tests.
 */
package com.gallaza.gallazaSdk.core.ui.view

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Parcel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import apistub.VerificationApiServer
import apistub.VerificationApiServer.Partner
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponse
import com.gallaza.gallazaSdk.SdkResponseModels.ExitCode
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.api.initialization.GallazaSettingsV2
import com.gallaza.gallazaSdk.api.logging.GallazaSDKLoggingSettings.GallazaSDKLoggingEnum
import com.gallaza.gallazaSdk.api.ui.GallazaUISettingsV2
import com.gallazaSdk.R
import example.Device
import example.HostAppActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sdk.internal.flow.di.DiSettings

@RunWith(RobolectricTestRunner::class)
class GallazaMainActivityTest {
    private val server = VerificationApiServer()
    private val device = Device()
    /**
     * Built as a field, so each test instance gets its own host activity.
     */
    private val host = Robolectric.buildActivity(HostAppActivity::class.java).setup().get()

    @Before
    fun setUp() {
        DiSettings.DEFAULT.apiBaseUrl = server.start()
        // This Partner offers only ID_CARD, which is exactly the list that the start test asserts.
        server.addToken("token", Partner(documents = listOf("ID_CARD")))
        // The controller is a singleton, so its settings are reset here; otherwise one test's
        // settings would reach the next.
        GallazaController.getInstance().settings = GallazaSettings()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Only valid after the host has started the SDK; otherwise Device finds no started intent and
     * throws.
     */
    private fun open() = device.openStarted(host).get() as GallazaMainActivity

    /**
     * Hands the result back only once isFinishing holds, so the result code and intent that the
     * SDK set are in place.
     */
    private fun finish(sdk: GallazaMainActivity) {
        device.await("the SDK to finish") { sdk.isFinishing }
        device.returnResult(host, sdk)
    }

    @Test
    fun startShowsTheSplashWhileTheSessionLoadsFromTheServer() {
        host.startIdentification("token")
        val sdk = open()

        device.await("the session's data") { server.session("token").started }
        device.await("the document types") { sdk.mainViewModel.getDocumentTypes().value != null }
        // Exactly two screens are expected: the splash, then the start screen.
        device.await("the start screen") { device.screens.size == 2 }
        assertEquals(listOf("SplashScreenFragment", "IdentificationSessionInitialFragment"), device.screens)
        assertNotNull(sdk.findViewById(R.id.gallaza_toolbar_activity_main_root))
        assertEquals(listOf("ID_CARD"), sdk.mainViewModel.getDocumentTypes().value!!.map { it.documentTypeEnum.name })
        // LT comes from the withIssuingCountry("LT") call that HostAppActivity makes.
        assertEquals("LT", server.session("token").country)
    }

    @Test
    fun v2StartUsesTheV2Layout() {
        val settings = GallazaSettingsV2("token", null, GallazaUISettingsV2(), GallazaSDKLoggingEnum.NONE)
        GallazaController.getInstance().startActivityForResultV2(host, 1, settings)
        val sdk = open()

        assertNotNull(sdk.findViewById(R.id.gallaza_toolbar_common))
        // The V2 toolbar is present and the classic root toolbar is absent, which shows that the
        // classic layout was not inflated.
        assertNull(sdk.findViewById(R.id.gallaza_toolbar_activity_main_root))
    }

    @Test
    fun restartOnTheCameraThenAbortReturnsUserExit() {
        host.startIdentification("token")
        val sdk = open()
        device.pickFirstDocument(sdk)

        // The first back on the camera, answered with NEGATIVE, removes the camera screen. The
        // second back, also answered with NEGATIVE, leaves the SDK with exit code 1.
        device.pressBack(sdk)
        device.pressDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertNull(sdk.supportFragmentManager.findFragmentByTag(Device.CAMERA))
        device.pressBack(sdk)
        device.pressDialogButton(DialogInterface.BUTTON_NEGATIVE)
        finish(sdk)

        assertEquals("USER_EXIT_CODE, exit code 1", host.result)
    }

    @Test
    fun theApprovedResultIsShownThenHandedBack() {
        server.addToken("passport", Partner(documents = listOf("PASSPORT")))
        host.startIdentification("passport")
        val sdk = open()
        device.pickFirstDocument(sdk)

        // The document scanning module hands over the photos of both steps.
        repeat(2) {
            // Called twice, once for each step of the passport, before the results screen is
            // awaited.
            sdk.OnProvideDocScanningResults(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { setPixel(3, 3, Color.BLUE) })
        }
        device.await("the results screen") { "AuthenticationFragment" in device.screens }
        finish(sdk)

        assertEquals("AUTHENTICATION_RESULT_CODE, identification APPROVED", host.result)
    }

    @Test
    fun goingToTheBackgroundAgainStartsTheSessionOver() {
        host.startIdentification("token")
        val sdk = open()
        device.pickFirstDocument(sdk)
        // Casting to LifecycleRegistry lets the test drive the app's foreground and background
        // events directly.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

        // Two start/stop round trips, each followed by draining the looper. After them the camera
        // screen must be gone.
        repeat(2) {
            process.handleLifecycleEvent(Lifecycle.Event.ON_START)
            process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            device.idle()
        }

        assertNull(sdk.supportFragmentManager.findFragmentByTag(Device.CAMERA))
    }

    @Test
    fun anApiErrorReturnsErrorCode() {
        host.startIdentification("unknown")
        finish(open())

        // The text before the first comma is the result-code name that HostAppActivity writes.
        assertEquals("ERROR_CODE", host.result!!.substringBefore(","))
        assertTrue(host.result!!.contains("AUTH_TOKEN_NOT_VALID"))
    }

    @Test
    fun handleActivityResultDeliversTheStoredErrorUserExitOrNothing() {
        val delivered = mutableListOf<String>()
        val listener = object : GallazaController.AuthenticationListenerNew {
            override fun onUserExit(result: ExitCode) { delivered += "exit ${result.exitCode}" }
            override fun onError(error: GallazaErrorResponse) { delivered += error.identifier }
            override fun onAuthenticationResult(results: AuthenticationResultResponse) { delivered += "result" }
        }
        // Starts through startAuthentication with request code 2. The outcome is then read with
        // handleActivityResult and null data, not through the host's onActivityResult.
        fun start(token: String) = GallazaController.getInstance().startAuthentication(
            host, 2, GallazaSettings.GallazaBuilder().withAuthToken(token).withIssuingCountry("LT").build()
        ).let { open() }

        val failed = start("unknown")
        device.await("the stored error") { failed.isFinishing }
        // Delivers the stored AUTH_TOKEN_NOT_VALID error from the failed start.
        GallazaController.handleActivityResult(2, null, listener)
        val sdk = start("token")
        // Called while the second session is still running, this gives a user exit with code -1,
        // according to the expected list.
        GallazaController.handleActivityResult(2, null, listener)
        device.pickFirstDocument(sdk)
        device.restartAndExit(sdk)
        device.await("the SDK to finish") { sdk.isFinishing }
        GallazaController.handleActivityResult(2, null, listener)

        // Exactly one delivery per handleActivityResult call, in call order.
        assertEquals(listOf("AUTH_TOKEN_NOT_VALID", "exit -1", "exit 1"), delivered)
    }

    @Test
    fun settingsSurviveAParcel() {
        val settings = GallazaSettings.GallazaBuilder().withAuthToken("token").withIssuingCountry("LT")
            .withCustomSelectedLocale("lt").build()
        // Set after build(), so the round trip covers both builder values and setter values.
        // setupAgreementFragment is expected to stay false.
        settings.setDesignV2FlowEnabled(true)
        settings.sdkLogging = GallazaSDKLoggingEnum.FULL
        val parcel = Parcel.obtain()
        settings.writeToParcel(parcel, 0)
        // Rewinds the parcel before reading, or createFromParcel would start at the end of the
        // written data.
        parcel.setDataPosition(0)

        val copy = GallazaSettings.CREATOR.createFromParcel(parcel)
        assertEquals(listOf("token", "LT", "lt", true, false, GallazaSDKLoggingEnum.FULL),
            listOf(copy.token, copy.issuingCountry, copy.customLocale, copy.isDesignV2FlowEnabled, copy.setupAgreementFragment, copy.sdkLogging))
    }

    @Test
    fun recreationRestoresTheSettings() {
        host.startIdentification("token")
        val controller = device.openStarted(host)
        device.pickFirstDocument(controller.get() as GallazaMainActivity)
        val saved = device.saveAndDestroy(controller)
        // Blanking the singleton means the restored activity can only get the token back from the
        // saved state.
        GallazaController.getInstance().settings = GallazaSettings()

        val sdk = device.restore(saved) as GallazaMainActivity

        assertEquals("token", GallazaController.getInstance().settings.token)
        // The restored settings must also keep the flag that the SDK was started for a result.
        assertTrue(GallazaController.getInstance().settings.isWithActivityResults)
        assertEquals("token", sdk.mainViewModel.sdkSettings.token)
    }
}
