/*
 * Only accessToken is required; the other four token fields may be null.
 */
package com.selbetra.mediafin.data.model

data class Token(val accessToken: String, val refreshToken: String?, val expires: Long?, val type: String?, val isAuth0UserToken: Boolean?)
