/*
 * Holds a chapter's id, name and position, and all three are kept as strings.
 */
package com.selbetra.mediafin.data.model

data class Chapter(
    val id: String,
    val name: String,
    val position: String,
)
