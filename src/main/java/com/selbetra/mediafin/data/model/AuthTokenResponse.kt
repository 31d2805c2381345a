/*
 * Holds the fields of a token response, where only refresh_token may be null.
 */
package com.selbetra.mediafin.data.model

data class AuthTokenResponse(
    val access_token: String,
    val token_type: String,
    val expires_in: Number,
    val scope: String,
    val refresh_token: String?,
)
