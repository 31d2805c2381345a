/*
 * Wraps an array of APIFeedItem entries in one feed field.
 */
package com.selbetra.mediafin.data.model

data class RecentNewsResponse(val feed: Array<APIFeedItem>)
