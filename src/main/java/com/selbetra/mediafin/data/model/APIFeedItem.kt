/*
 * Pairs an optional feed-entry URN with the article it wraps.
 */
package com.selbetra.mediafin.data.model

data class APIFeedItem(
    val urn: String?,
    val article: APIRecentItem
)
