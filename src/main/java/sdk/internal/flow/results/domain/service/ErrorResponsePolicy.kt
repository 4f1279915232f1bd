package sdk.internal.flow.results.domain.service

import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import sdk.internal.flow.results.mapper.RetakeStepsMapper

/**
 * How the results screen treats an error response.
 */
class ErrorResponsePolicy {
    /** A denied identification can be retried while the server names steps to retake. */
    fun canRetry(response: AuthenticationResultResponseInternal): Boolean =
        RetakeStepsMapper().map(response.retakeSteps).isNotEmpty()
}
