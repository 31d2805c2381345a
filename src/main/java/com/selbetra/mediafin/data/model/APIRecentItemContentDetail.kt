/*
 * Data model carrying only the title of a recent item's content detail.
 */
package com.selbetra.mediafin.data.model

data class APIRecentItemContentDetail(
    val title: String
)
