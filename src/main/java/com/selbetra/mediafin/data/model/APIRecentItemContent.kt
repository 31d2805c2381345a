/*
 * Holds an article's content twice, once for main and once for mobile.
 */
package com.selbetra.mediafin.data.model

data class APIRecentItemContent(
    val main: APIRecentItemContentDetail,
    val mobile: APIRecentItemContentDetail
)
