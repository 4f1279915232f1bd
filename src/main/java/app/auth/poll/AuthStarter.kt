/*
 * Sends the given auth token to the API's start-process call and returns its raw response body as
 * a Single.
 */
package app.auth.poll

import com.gallaza.idenfysdk.core.networking.models.requestBodies.AuthTokenRequest
import io.reactivex.Single
import okhttp3.ResponseBody
import app.api.ApiService

class AuthStarter(private val apiService: ApiService) {

    fun startAuthProcess(authToken: String): Single<ResponseBody> =
            apiService.startProcess(AuthTokenRequest(authToken))

}
