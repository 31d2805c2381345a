/*
 * Passes each request through unchanged. When the response is not successful, it reports the
 * status code, the URL with its client_secret parameter removed, and SHA-256 fingerprints of the
 * stored tokens to Firebase logging.
 */
package com.selbetra.mediafin.data.api

import com.selbetra.mediafin.logging.FirebaseLoggingService
import com.selbetra.mediafin.managers.AuthManager
import java.security.MessageDigest
import okhttp3.Interceptor
import okhttp3.Response

class LoggingInterceptor(private val authManager: AuthManager) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)

        if (!response.isSuccessful) {
            val clientToken = authManager.clientToken
            val token = authManager.getToken()
            FirebaseLoggingService.logFailedApiCallEvent(
                fingerprint(clientToken?.accessToken),
                fingerprint(token?.accessToken),
                fingerprint(token?.refreshToken),
                response.code,
                request.url.newBuilder()
                    .removeAllQueryParameters("client_secret")
                    .build()
                    .toString()
            )
        }

        return response
    }

    /**
     * Hex-encodes each digest byte as two lowercase digits, giving a 64-character string; null
     * input stays null.
     */
    private fun fingerprint(value: String?): String? {
        if (value == null) return null
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
