/*
 * Groups one article's URN, content versions, timestamps, embedded images and main asset.
 */
package com.selbetra.mediafin.data.model

data class APIRecentItem(
    val urn: String,
    val content: APIRecentItemContent,
    val changeTracking: APIRecentItemChangedTracking,
    val embedded: APIRecentItemEmbedded,
    val mainAsset: APIRecentItemMainAsset
)
