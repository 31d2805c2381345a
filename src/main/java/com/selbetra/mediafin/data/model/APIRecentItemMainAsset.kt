/*
 * Holds three plain strings that name an asset, its type and its cover.
 */
package com.selbetra.mediafin.data.model

data class APIRecentItemMainAsset(
    val urn: String,
    val type: String,
    val coverUrn: String
)
