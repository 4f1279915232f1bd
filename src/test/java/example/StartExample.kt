package example

import apistub.VerificationApiServer
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sdk.internal.flow.di.DiSettings

/**
 * The start (README): runs the example host app under Robolectric against the stand-in API server
 * and prints the screens that the SDK showed and the result that it handed back. A user verifies
 * with an ID card, first with the classic settings, then with the V2 settings; a third run has a
 * token the server doesn't know.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val server = VerificationApiServer()
        DiSettings.DEFAULT.apiBaseUrl = server.start()
        val host = Robolectric.buildActivity(HostAppActivity::class.java).setup().get()

        // The same host is used for every run, so [HostAppActivity.result] is overwritten by each
        // run.
        for ((run, token) in listOf("classic" to "example-token", "V2" to "example-token-v2", "classic" to "unknown-token")) {
            // A new Device per run, so the screens printed belong to that run only.
            val device = Device()
            // The unknown token is never registered, so the SDK finishes on its own with no user
            // steps.
            if (token != "unknown-token") server.addToken(token)
            if (run == "V2") host.startIdentificationV2(token) else host.startIdentification(token)
            val sdk = device.openStarted(host).get() as GallazaMainActivity
            if (token != "unknown-token") device.verifyWithIdCard(sdk)
            device.await("the SDK's result") { sdk.isFinishing }
            device.returnResult(host, sdk)
            println("$run, token $token: screens shown ${device.screens}; result ${host.result}")
        }
        server.shutdown()
    }
}
