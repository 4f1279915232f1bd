package sdk.internal.flow.results.domain.service

import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import sdk.internal.flow.results.mapper.RetakeStepsMapper

/**
 * How the results screen treats an error response.
 */
class ErrorResponsePolicy {
    /** An error ends the identification, except a failed liveness check that can be taken again. */
    fun handlesError(error: GallazaErrorResponse): Boolean =
        error.identifier != ErrorsHelper.FACE_LIVENESSS_ERROR_IDENTIFIER

    /** A denied identification can be retried while the server names steps to retake. */
    fun canRetry(response: AuthenticationResultResponseInternal): Boolean =
        RetakeStepsMapper().map(response.retakeSteps).isNotEmpty()
}
