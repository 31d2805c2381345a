/*
 * Singleton that sends one analytics event per failed API call, with the status code, the URL and
 * three token fingerprints as parameters.
 */
package com.selbetra.mediafin.logging

import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics

object FirebaseLoggingService {
    const val FAILED_API_CALL_EVENT = "failed_api_call"

    fun logFailedApiCallEvent(
        clientTokenFingerprint: String?,
        userTokenFingerprint: String?,
        refreshTokenFingerprint: String?,
        statusCode: Int,
        url: String
    ) {
        // A null fingerprint is still put under its key, as a null string value.
        val params = Bundle().apply {
            putString("client_token", clientTokenFingerprint)
            putString("user_token", userTokenFingerprint)
            putString("refresh_token", refreshTokenFingerprint)
            putInt("status_code", statusCode)
            putString("url", url)
        }
        // Uses the default FirebaseApp, so Firebase must be initialised first, as
        // MainApplication.onCreate does.
        FirebaseAnalytics.getInstance(FirebaseApp.getInstance().applicationContext)
            .logEvent(FAILED_API_CALL_EVENT, params)
    }
}
