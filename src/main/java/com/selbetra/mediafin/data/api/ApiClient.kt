package com.selbetra.mediafin.data.api

import android.content.Context
import com.selbetra.mediafin.R
import com.selbetra.mediafin.managers.AuthManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit services on the API base URL, both logging failed calls: a plain one for the token
 * call and one that authorises every call. The base URL is the `api_base_url` setting, or the
 * `api.base.url` system property where one is set.
 */
class ApiClient(private val context: Context) {
    private val baseUrl: String = System.getProperty("api.base.url") ?: context.getString(R.string.api_base_url)
    private val authManager by lazy { AuthManager(context, this) }

    private val plainService: ApiService by lazy {
        create(OkHttpClient.Builder().addInterceptor(LoggingInterceptor(authManager)).build())
    }
    private val authService: ApiService by lazy {
        create(OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(authManager))
            .addInterceptor(LoggingInterceptor(authManager))
            .build())
    }

    fun getApiService(): ApiService = plainService

    fun getAuthApiService(): ApiService = authService

    private fun create(client: OkHttpClient): ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
