/*
 * Wraps an array of clips, and the generated equals compares that array by reference rather than
 * by content.
 */
package com.selbetra.mediafin.data.model

data class ClipsResponse(
    val clips: Array<Clip>,
)
