/*
 * Holds one clip's metadata along with nested playlist and chapter arrays, and only
 * customFieldData and programId may be null.
 */
package com.selbetra.mediafin.data.model

data class Clip(
    val id: String,
    val urn: String,
    val title: String,
    val audioUrl: String,
    val imageUrl: String,
    val durationSeconds: Long,
    val publishedUtc: String,
    val playlists: Array<Playlist>,
    val description: String,
    val descriptionHtml: String,
    val customFieldData: Map<String, String>?,
    val programId: String?,
    val chapters: Array<Chapter>,
)
