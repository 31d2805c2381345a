/*
 * Wraps the array of images embedded in an article.
 */
package com.selbetra.mediafin.data.model

data class APIRecentItemEmbedded(
    val images: Array<APIRecentItemEmbeddedImage>
)
