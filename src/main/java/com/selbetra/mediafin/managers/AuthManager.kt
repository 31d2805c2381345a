/*
 * Keeps an app-level client token and a user token, plus the user ID and a subscription flag,
 * across two preference files. A user token comes first from the Auth0 credentials manager and
 * otherwise from JSON saved in the encrypted store. A client token is requested with the
 * client-credentials grant using remote config values, then cached there as JSON. Every
 * encrypted-store key carries the sharedStorageEnvKey suffix, so each environment keeps its own
 * entries. Logging out clears only the user side.
 */
package com.selbetra.mediafin.managers

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.storage.CredentialsManagerException
import com.auth0.android.authentication.storage.SecureCredentialsManager
import com.auth0.android.authentication.storage.SharedPreferencesStorage
import com.selbetra.mediafin.R
import com.selbetra.mediafin.data.api.ApiClient
import com.selbetra.mediafin.data.model.Token
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import java.io.IOException

class AuthManager(context: Context, private val apiClient: ApiClient) {
    private val sharedPreference: SharedPreferences =
        context.getSharedPreferences("com.selbetra.mediafin.auth", Context.MODE_PRIVATE)
    private val masterKey: MasterKey = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
    /**
     * Keys use AES256-SIV, which is deterministic, so the same key name always finds its entry;
     * values use AES256-GCM under the master key.
     */
    private val encryptedSharedPreferences = EncryptedSharedPreferences.create(
        context,
        encryptedSharedPrefRN,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
    private val remoteConfig = Firebase.remoteConfig
    private val gson = Gson()
    private val auth0: Auth0 = Auth0(context.getString(R.string.auth0_client_id), context.getString(R.string.auth0_domain))
    private val authenticationAPIClient = AuthenticationAPIClient(auth0)
    private val secureCredentialsManager =
        SecureCredentialsManager(context, authenticationAPIClient, SharedPreferencesStorage(context))
    /**
     * Appended to every encrypted-store key, for example clientTokenKey plus this suffix.
     */
    private val sharedStorageEnvKey: String = context.getString(R.string.shared_storage_env_key)

    /**
     * Reads and parses the stored JSON on every access; with no entry Gson returns null. Expiry is
     * not checked here.
     */
    val clientToken: Token?
        get() {
            val tokenJSON = encryptedSharedPreferences.getString(clientTokenKey + sharedStorageEnvKey, null)
            return gson.fromJson(tokenJSON, Token::class.java)
        }

    /**
     * Auth0 credentials win; their expiresAt becomes epoch milliseconds in a token typed "user".
     */
    private suspend fun getCredentialsAndProcessToken(): Token? {
        var token: Token? = null
        try {
            val credentials = secureCredentialsManager.awaitCredentials()
            token = Token(
                credentials.accessToken, credentials.refreshToken,
                credentials.expiresAt.time,
                "user",
                true
            )
        } catch (e: CredentialsManagerException) {
            // No usable Auth0 credentials; fall back to the stored user token below
        }
        // Null here only when the catch ran, since the constructor always yields a token.
        if (token == null) {
            val tokenJSON = encryptedSharedPreferences.getString(userTokenKey + sharedStorageEnvKey, null)
            return gson.fromJson(tokenJSON, Token::class.java)
        }
        return token
    }

    /**
     * Blocks the calling thread until the suspend lookup completes.
     */
    fun getToken(): Token? {
        return runBlocking { getCredentialsAndProcessToken() }
    }

    fun getUserId(): String? {
        return sharedPreference.getString(userIdKey, null)
    }

    /**
     * Any token counts, even an expired one.
     */
    fun isLoggedIn(): Boolean {
        return getToken() != null
    }

    fun getHasSubscriptions(): Boolean {
        return sharedPreference.getBoolean(hasSubscriptionsKey, false)
    }

    /**
     * Fetches only when nothing is stored, so a stored but expired client token is kept.
     */
    fun checkClientToken() {
        val token = clientToken
        if (token == null) {
            fetchAndStoreClientToken()
        }
    }

    fun fetchAndStoreClientToken(): Token? {
        val clientId = remoteConfig.getString("client_id_okta")
        val clientSecret =
            remoteConfig.getString("client_secret_okta")
        // An IOException or a failed HTTP response yields null and stores nothing.
        try {
            // execute() runs the request synchronously on the calling thread.
            val response = apiClient.getApiService().clientToken(
                clientId,
                clientSecret,
                "client_credentials",
                "https://auth.publisher.example/"
            ).execute()
            // A null body returns null and stores nothing.
            val tokenResponse = response.body() ?: return null
            val startTime = System.currentTimeMillis()
            // A missing expires_in gives 0, so the expiry equals startTime; expires_in is in
            // seconds, and the expiry in epoch milliseconds like the user tokens'.
            val expires = (tokenResponse.expires_in?.toLong() ?: 0) * 1000
            // Example: startTime 1,000,000 and expires_in 3600 give an expiry of 4,600,000. A
            // missing access_token still stores a token with an empty string.
            val token = Token(
                tokenResponse.access_token ?: "",
                null,
                startTime + expires,
                "client",
                false
            )
            storeClientToken(token)
            return token
        } catch (err: IOException) {
            return null
        }
    }

    private fun storePreference(key: String, value: String) {
        sharedPreference.edit().putString(key, value).apply()
    }

    /**
     * Overwrites any earlier client token for this environment.
     */
    fun storeClientToken(token: Token) {
        encryptedSharedPreferences.edit().putString(clientTokenKey + sharedStorageEnvKey, gson.toJson(token)).apply()
    }

    fun storeHasSubscriptions(hasSubscriptions: Boolean) {
        sharedPreference.edit().putBoolean(hasSubscriptionsKey, hasSubscriptions).apply()
    }

    fun storeUserId(userId: String) {
        storePreference(userIdKey, userId)
    }

    /**
     * Removes the user token from both stores and the user ID, and resets the subscription flag.
     * The client token, ID and secret remain.
     */
    fun logout() {
        encryptedSharedPreferences.edit().remove(userTokenKey + sharedStorageEnvKey).apply()
        secureCredentialsManager.clearCredentials()
        sharedPreference.edit().remove(userIdKey).apply()
        storeHasSubscriptions(false)
    }

    fun storeClientId(clientId: String) {
        encryptedSharedPreferences.edit().putString(clientIdKey + sharedStorageEnvKey, clientId).apply()
    }

    fun storeClientSecret(clientSecret: String) {
        encryptedSharedPreferences.edit().putString(clientSecretKey + sharedStorageEnvKey, clientSecret)
            .apply()
    }

    fun getClientId(): String? {
        return encryptedSharedPreferences.getString(clientIdKey + sharedStorageEnvKey, null)
    }

    fun getClientSecret(): String? {
        return encryptedSharedPreferences.getString(clientSecretKey + sharedStorageEnvKey, null)
    }

    companion object {
        val TAG = "AuthManager"

        /**
         * These plain-preference keys take no environment suffix, so all environments share them.
         */
        private const val userIdKey = "user_id"
        private const val hasSubscriptionsKey = "has_subscriptions"

        /**
         * Renaming this file would leave previously stored tokens and secrets unreachable.
         */
        private const val encryptedSharedPrefRN = "RN_ENCRYPTED_STORAGE_SHARED_PREF"

        private const val userTokenKey = "userToken"
        private const val clientTokenKey = "clientToken"
        private const val clientIdKey = "clientId"
        private const val clientSecretKey = "clientSecret"
    }
}
