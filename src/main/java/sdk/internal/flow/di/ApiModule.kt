/*
 * Builds the Retrofit ApiService for the base URL on first use, with Gson for bodies and RxJava 2
 * adapters for calls, and returns that same instance afterwards.
 */
package sdk.internal.flow.di

import app.api.ApiService
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class ApiModule(private val baseUrl: String) {
    /**
     * The lazy default is synchronized, so concurrent first calls still build one client.
     */
    private val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(OkHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    fun apiService() = apiService
}
