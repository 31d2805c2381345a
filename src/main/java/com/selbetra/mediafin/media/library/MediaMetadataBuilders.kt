package com.selbetra.mediafin.media.library

import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import com.selbetra.mediafin.data.model.Clip
import com.selbetra.mediafin.data.model.Playlist

/** Browsable/playable flags of a node, as [MediaItem] flags. */
const val METADATA_KEY_UAMP_FLAGS = "com.selbetra.mediafin.media.METADATA_KEY_UAMP_FLAGS"

/**
 * A playable clip; the playlist id (when known) goes under the album key. The download status
 * is set so that the built metadata's description gets an extras bundle.
 */
fun MediaMetadataCompat.Builder.fromMMEClip(clip: Clip, playlistId: String?): MediaMetadataCompat.Builder {
    putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, clip.id)
    putString(MediaMetadataCompat.METADATA_KEY_TITLE, clip.title)
    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, clip.title)
    putString(MediaMetadataCompat.METADATA_KEY_ARTIST, clip.playlists.firstOrNull()?.title)
    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, clip.playlists.firstOrNull()?.title)
    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, clip.description)
    putString(MediaMetadataCompat.METADATA_KEY_ALBUM, playlistId)
    putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, clip.audioUrl)
    putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, clip.imageUrl)
    putLong(MediaMetadataCompat.METADATA_KEY_DURATION, clip.durationSeconds * 1000)
    putLong(METADATA_KEY_UAMP_FLAGS, MediaItem.FLAG_PLAYABLE.toLong())
    putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_NOT_DOWNLOADED)
    return this
}

/**
 * A browsable playlist node, with the same forced description extras as [fromMMEClip].
 */
fun MediaMetadataCompat.Builder.fromMMEPlaylist(playlist: Playlist): MediaMetadataCompat.Builder {
    putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, playlist.id)
    putString(MediaMetadataCompat.METADATA_KEY_TITLE, playlist.title)
    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, playlist.title)
    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, playlist.description)
    putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, playlist.artworkUrl)
    putLong(METADATA_KEY_UAMP_FLAGS, MediaItem.FLAG_BROWSABLE.toLong())
    putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_NOT_DOWNLOADED)
    return this
}
