package app.facemap

import app.api.ApiService
import app.sdk.core.liveness.data.license.ZoomLicense
import com.gallaza.idenfysdk.core.networking.models.requestBodies.AuthTokenRequest
import io.reactivex.Single

/**
 * Fetches the liveness engine's licence for the session's token. The fetched licence is kept
 * until [reset].
 */
class ZoomLicenseUseCase(private val apiService: ApiService, private val token: String) {
    private var license: Single<ZoomLicense>? = null

    fun getLicense(): Single<ZoomLicense> =
        license ?: apiService.getLivenessLicense(AuthTokenRequest(token)).cache().also { license = it }

    fun reset() {
        license = null
    }
}
