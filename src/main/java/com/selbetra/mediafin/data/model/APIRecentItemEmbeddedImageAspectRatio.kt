/*
 * Pairs an image URL with its integer width, with no behaviour of its own.
 */
package com.selbetra.mediafin.data.model

data class APIRecentItemEmbeddedImageAspectRatio(
    val url: String,
    val width: Int,
)
