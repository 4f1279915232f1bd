package sdk.internal.flow.session.domain.usecase

import app.api.ApiService
import com.gallaza.idenfysdk.core.networking.models.requestBodies.AuthTokenRequest
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import io.reactivex.Single

/**
 * Loads the partner info, which rules the countries, and the ISO codes of the countries served.
 */
class CountriesRemoteUseCase(private val apiService: ApiService, private val storeUserDetails: StoreUserDetails) {
    /**
     * The token is read when this method is called, not when the Single is subscribed.
     */
    fun partnerInfo(): Single<PartnerInfo> = apiService.getPartnerInfo(AuthTokenRequest(storeUserDetails.token))

    fun countries(): Single<List<String>> = apiService.getCountries(AuthTokenRequest(storeUserDetails.token))
}
