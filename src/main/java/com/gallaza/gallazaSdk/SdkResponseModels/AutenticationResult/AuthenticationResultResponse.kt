package com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult

import java.io.Serializable

/**
 * The identification result handed to the host app.
 */
class AuthenticationResultResponse(
    val identificationStatus: String?,
    val processingStatus: String?
) : Serializable
