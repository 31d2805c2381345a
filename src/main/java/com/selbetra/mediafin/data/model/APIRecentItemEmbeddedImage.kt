/*
 * Identifies an image by URN and groups its variants by aspect-ratio key.
 */
package com.selbetra.mediafin.data.model

data class APIRecentItemEmbeddedImage(
    val urn: String,
    val aspectRatios: Map<String, Array<APIRecentItemEmbeddedImageAspectRatio>>
)
