/*
 * Wraps an array of Playlist records in one playlists field.
 */
package com.selbetra.mediafin.data.model

data class PlaylistsResponse(val playlists: Array<Playlist>)
