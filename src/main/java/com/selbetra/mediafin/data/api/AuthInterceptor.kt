/*
 * Adds an Accept header and a Bearer token to each outgoing request, using the user token from
 * AuthManager when present and otherwise the client token. The token is fetched or refreshed first
 * if it is missing or expired. After the call, a 401 leads to at most one retry: user sessions
 * retry with the latest stored token or are logged out, and client sessions refetch the client
 * token. Token changes run inside blocks synchronized on the shared OkHttpClient, so concurrent
 * requests refresh one at a time.
 */
package com.selbetra.mediafin.data.api

import com.selbetra.mediafin.data.model.Token
import com.selbetra.mediafin.managers.AuthManager
import com.facebook.react.modules.network.OkHttpClientProvider
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AuthInterceptor(private val authManager: AuthManager) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()

        // Always set an Accept header and prefer the user token over the client token
        builder.header("Accept", "application/json")
        val clientToken = authManager.clientToken
        val userToken = authManager.getToken()
        val refreshToken = userToken?.refreshToken
        var customToken = userToken ?: clientToken

        // With neither token stored, a client token is fetched before the request goes out.
        if (customToken == null) {
            customToken = authManager.fetchAndStoreClientToken()
        }

        customToken?.let { token ->
            // If the token has expired (expiries are epoch milliseconds), grab a new token using the
            // most applicable flow
            if ((token.expires ?: 0) < System.currentTimeMillis()) {
                val client = OkHttpClientProvider.getOkHttpClient()

                synchronized(client) {
                    customToken = if (userToken == null || refreshToken == null) {
                        authManager.fetchAndStoreClientToken()
                    } else {
                        // When a refresh token exists, the token is only re-read from authManager
                        // rather than fetched here.
                        authManager.getToken()
                    }
                }
            }
        }

        // If no token could be obtained, the request proceeds without an Authorization header.
        setAuthHeader(builder, customToken?.accessToken)

        // Proceed with the API request to determine if the token is valid
        var response = chain.proceed(builder.build())

        if (response.code == 401) {
            if (userToken != null) {
                val client = OkHttpClientProvider.getOkHttpClient()

                synchronized(client) {
                    val currentToken = authManager.getToken()
                    // Only a token flagged isAuth0UserToken is retried, and only once; any other
                    // user token leads straight to logout.
                    if (currentToken?.isAuth0UserToken == true) {
                        setAuthHeader(builder, currentToken.accessToken)
                        // The first response is closed before the request is sent again.
                        response.close()
                        response = chain.proceed(builder.build())
                        // Request still rejected by the server, log out the user
                        if (response.code in 400 until 500) {
                            authManager.logout()
                        }
                    } else {
                        authManager.logout()
                    }
                }
            } else {
                val client = OkHttpClientProvider.getOkHttpClient()

                synchronized(client) {
                    var newToken: Token? = null
                    val currentClientToken = authManager.clientToken
                    // The client token is refetched only if it still equals the one this request
                    // used. If another thread already replaced it, nothing is fetched and the
                    // original 401 response is returned.
                    if (currentClientToken != null && currentClientToken == clientToken) {
                        newToken = authManager.fetchAndStoreClientToken()
                    }

                    newToken?.let {
                        setAuthHeader(builder, it.accessToken)
                        response.close()
                        response = chain.proceed(builder.build())
                    }
                }
            }
        }

        return response
    }

    private fun setAuthHeader(builder: Request.Builder, token: String?) {
        if (token != null) {
            builder.header("Authorization", "Bearer $token")
        }
    }
}
