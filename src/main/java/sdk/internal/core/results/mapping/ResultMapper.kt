package sdk.internal.core.results.mapping

import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponse
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal

/**
 * Maps the API's identification status to the result handed to the host app.
 */
class ResultMapper {
    /**
     * Only the identification and processing statuses reach the host app; every other field of the
     * internal response stays inside the SDK.
     */
    fun map(response: AuthenticationResultResponseInternal): AuthenticationResultResponse =
        AuthenticationResultResponse(response.identificationStatus, response.processingStatus)
}
