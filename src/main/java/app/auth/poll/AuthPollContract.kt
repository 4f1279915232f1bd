/*
 * Declares a poller of the session's authentication state that can be started, restarted, stopped
 * and observed.
 */
package app.auth.poll

import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import io.reactivex.Observable

interface AuthPollContract {
    fun start()

    fun getAuthState(): Observable<AuthenticationResultResponseInternal>

    fun restart()

    fun stop()
}
