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
 * and prints the screens that the SDK showed and the result that it handed back. A user picks a
 * document, leaves the camera and then the SDK; a second run has a token the server doesn't know.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val server = VerificationApiServer()
        DiSettings.DEFAULT.apiBaseUrl = server.start()
        server.addToken("example-token")
        val host = Robolectric.buildActivity(HostAppActivity::class.java).setup().get()

        for (token in listOf("example-token", "unknown-token")) {
            val device = Device()
            host.startIdentification(token)
            val sdk = device.openStarted(host).get() as GallazaMainActivity
            if (token == "example-token") {
                device.pickFirstDocument(sdk)
                device.restartAndExit(sdk)
            }
            device.await("the SDK's result") { sdk.isFinishing }
            device.returnResult(host, sdk)
            println("token $token: screens shown ${device.screens}; result ${host.result}")
        }
        server.shutdown()
    }
}
