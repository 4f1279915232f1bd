/*
 * Fetches the document country from the API, sending the token StoreUserDetails holds at call
 * time; the caller subscribes and picks the schedulers.
 */
package sdk.internal.flow.session.domain.usecase

import app.api.ApiService
import com.gallaza.idenfysdk.core.networking.models.requestBodies.AuthTokenRequest
import com.gallaza.idenfysdk.core.networking.models.responseBodies.DocumentCountry
import io.reactivex.Single

class DocumentCountryUseCase(private val apiService: ApiService, private val storeUserDetails: StoreUserDetails) {
    fun documentCountry(): Single<DocumentCountry> = apiService.getDocumentCountry(AuthTokenRequest(storeUserDetails.token))
}
