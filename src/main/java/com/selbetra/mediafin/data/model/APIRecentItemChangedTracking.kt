/*
 * Holds an article's update, creation and publication times as unparsed strings.
 */
package com.selbetra.mediafin.data.model

data class APIRecentItemChangedTracking(
    val updatedOn: String,
    val createdOn: String,
    val publishedOn: String
)
