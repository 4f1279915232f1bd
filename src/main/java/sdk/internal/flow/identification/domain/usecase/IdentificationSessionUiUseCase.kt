package sdk.internal.flow.identification.domain.usecase

import app.auth.poll.AuthPollContract
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.RetakeSteps
import io.reactivex.Observable

/**
 * Hands on the statuses AuthPoller polls; observing them starts the polling.
 */
class IdentificationSessionUiUseCase(private val authPoll: AuthPollContract) {
    /**
     * start() runs on every subscription, so a second observer calls it again.
     */
    fun observeAuthenticationResult(): Observable<AuthenticationResultResponseInternal> =
        authPoll.getAuthState().doOnSubscribe { authPoll.start() }

    // The retaken steps are uploaded again, so their status is polled again.
    fun updateRetakeSteps(retakeSteps: RetakeSteps) = authPoll.restart()

    /** Ends the polling once the verdict is in. */
    fun finish() = authPoll.stop()
}
