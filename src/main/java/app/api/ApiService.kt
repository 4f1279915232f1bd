/*
 * Declares the Retrofit endpoints of the verification API. Each one returns an RxJava Single that
 * emits one parsed response or an error. Several calls post only an AuthTokenRequest. Others post
 * a dedicated request body, put the token in the URL path, or send multipart forms. Calls typed
 * ResponseBody hand back the raw body without parsing it.
 */
package app.api

import app.sdk.core.liveness.data.license.ZoomLicense
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentDataAfterAnalyzation
import com.gallaza.idenfysdk.core.networking.models.requestBodies.AuthTokenRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.CountrySetRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.DeviceTypeRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.DocumentTypeRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.LivenessCheck
import com.gallaza.idenfysdk.core.networking.models.requestBodies.PresignedUrlModel
import com.gallaza.idenfysdk.core.networking.models.requestBodies.PresignedUrlRequest
import com.gallaza.idenfysdk.core.networking.models.responseBodies.DocumentCountry
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import io.reactivex.Single
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path

/**
 * The verification API. Its base address is DiSettings.apiBaseUrl.
 */
interface ApiService {
    @POST("api/partner-info")
    fun getPartnerInfo(@Body request: AuthTokenRequest): Single<PartnerInfo>

    @POST("api/countries")
    fun getCountries(@Body request: AuthTokenRequest): Single<List<String>>

    @POST("api/document-country")
    fun getDocumentCountry(@Body request: AuthTokenRequest): Single<DocumentCountry>

    /**
     * This is the only call sent with no body, path value or token. Its result maps each key to a
     * list of strings.
     */
    @GET("api/document-types")
    fun getDocumentTypes(): Single<Map<String, List<String>>>

    @POST("api/session/start")
    fun startProcess(@Body request: AuthTokenRequest): Single<ResponseBody>

    @POST("api/status")
    fun checkAuthentication(@Body request: AuthTokenRequest): Single<AuthenticationResultResponseInternal>

    @POST("api/issuing-country")
    fun setIssuingCountry(@Body request: CountrySetRequest): Single<ResponseBody>

    @POST("api/document-type")
    fun sendDocumentType(@Body request: DocumentTypeRequest): Single<ResponseBody>

    @POST("api/device-type")
    fun setDeviceType(@Body request: DeviceTypeRequest): Single<ResponseBody>

    /**
     * The token goes into the URL path instead of a request body.
     */
    @GET("api/document-analysis/{token}")
    fun getDocumentDataAfterAnalyzation(@Path("token") token: String): Single<DocumentDataAfterAnalyzation>

    @POST("api/photo-address")
    fun getPresignedUrl(@Body request: PresignedUrlRequest): Single<PresignedUrlModel>

    /**
     * Sends a multipart form in which each map entry becomes a part named by its key, and the
     * photo is added as its own part.
     */
    @Multipart
    @POST("api/photo")
    fun uploadPhoto(@PartMap form: Map<String, @JvmSuppressWildcards RequestBody>, @Part photo: MultipartBody.Part): Single<ResponseBody>

    /**
     * HandleZoomSDKCallbackUseCase builds this body from a face map encoded as Base64.
     */
    @POST("api/liveness")
    fun checkLiveness(@Body request: LivenessCheck): Single<ResponseBody>

    /**
     * ZoomLicenseUseCase caches the licence fetched here until it is reset.
     */
    @POST("api/liveness-license")
    fun getLivenessLicense(@Body request: AuthTokenRequest): Single<ZoomLicense>

    /**
     * Sends the token and the step as named parts, followed by a single frame part, as multipart
     * form data.
     */
    @Multipart
    @POST("api/recording")
    fun record(@Part("token") token: RequestBody, @Part("step") step: RequestBody, @Part frame: MultipartBody.Part): Single<ResponseBody>
}
