package sdk.internal.flow.identification.domain.usecase

import app.auth.poll.AuthPollContract
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import io.reactivex.Observable

/**
 * Hands on the statuses AuthPoller polls; observing them starts the polling.
 */
class IdentificationSessionUiUseCase(private val authPoll: AuthPollContract) {
    fun observeAuthenticationResult(): Observable<AuthenticationResultResponseInternal> =
        authPoll.getAuthState().doOnSubscribe { authPoll.start() }

    /** Ends the polling once the verdict is in. */
    fun finish() = authPoll.stop()
}
