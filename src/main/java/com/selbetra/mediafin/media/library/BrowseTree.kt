package com.selbetra.mediafin.media.library

import android.content.Context
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import com.selbetra.mediafin.R

/**
 * Builder of a media browsing tree, culled from a [MMESource].
 *
 * Consumers of this class can fetch a tree by using media ID's to traverse down from
 * the "/" base (root) media ID.
 */
class BrowseTree(val context: Context,
                 private val musicSource: MMESource) {
    /**
     * Children of each browsable media ID, keyed by that ID. The update methods replace a whole
     * list rather than editing it.
     */
    private val mediaIdToChildren = mutableMapOf<String, MutableList<MediaMetadataCompat>>()

    val searchableByUnknownCaller = true

    companion object {
        /**
         * Media IDs used by the music service for browsing playlists.
         */
        const val BROWSABLE_ROOT = "/"
        const val RESOURCE_ROOT_URI = "android.resource://com.selbetra.mediafin.detijd.beta.prod/drawable/"
        const val RECENT_ROOT = "__RECENT__"
        const val PLAYLISTS_ROOT = "__PLAYLISTS__"
        const val MORNING_PODCAST_ROOT = "__MORNING__"
        const val FREE_PLAYLISTS_ROOT = "__FREE_PLAYLISTS_ROOT__"

        const val MEDIA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED"
    }

    init {
        // The map is still empty here, so these four lookups always yield new empty lists.
        val allPlaylistsMetadata = mediaIdToChildren[BROWSABLE_ROOT] ?: mutableListOf()
        val recentMetadata = mediaIdToChildren[RECENT_ROOT] ?: mutableListOf()
        val playlistsMetadata = mediaIdToChildren[PLAYLISTS_ROOT] ?: mutableListOf()
        val playlistFreeMetadata = mediaIdToChildren[FREE_PLAYLISTS_ROOT] ?: mutableListOf()

        val recent = MediaMetadataCompat.Builder().apply {
            // Set the ID of the root to be returned.
            putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, RECENT_ROOT)
            putString(MediaMetadataCompat.METADATA_KEY_TITLE, context.getString(R.string.recent_title))
            // Set icon and images.
            putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                RESOURCE_ROOT_URI + context.resources.getResourceEntryName(
                    R.drawable.ic_recommended))
            // Since the root is a playlist of playlists and not a list of songs, set the
            // flag for 'browsable' but not 'playable'.
            putLong("com.selbetra.mediafin.media.METADATA_KEY_UAMP_FLAGS", MediaItem.FLAG_BROWSABLE.toLong())
        }.build()

        val allPodcasts = MediaMetadataCompat.Builder().apply {
            // Set the ID of the root to be returned.
            putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, FREE_PLAYLISTS_ROOT)
            putString(MediaMetadataCompat.METADATA_KEY_TITLE, context.getString(R.string.all_title))
            // Set icon and images.
            putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                RESOURCE_ROOT_URI + context.resources.getResourceEntryName(
                    R.drawable.ic_album))
            // Since the root is a playlist of playlists and not a list of songs, set the
            // flag for 'browsable' but not 'playable'.
            putLong("com.selbetra.mediafin.media.METADATA_KEY_UAMP_FLAGS", MediaItem.FLAG_BROWSABLE.toLong())
        }.build()

        // The root shows only the recent and all-podcasts nodes, in that order. Playlists and the
        // morning podcast are reachable only by their IDs.
        allPlaylistsMetadata += recent
        allPlaylistsMetadata += allPodcasts
        mediaIdToChildren[BROWSABLE_ROOT] = allPlaylistsMetadata

        recentMetadata += musicSource.recentCatalog
        playlistsMetadata += musicSource.playlistCatalog
        playlistFreeMetadata += musicSource.freePlaylistCatalog
        mediaIdToChildren[RECENT_ROOT] = recentMetadata
        mediaIdToChildren[PLAYLISTS_ROOT] = playlistsMetadata
        // A null morning podcast gives an empty list, not a missing entry, so lookups for this ID
        // return an empty list rather than null.
        mediaIdToChildren[MORNING_PODCAST_ROOT] = listOfNotNull(musicSource.morningPodcast).toMutableList()
        mediaIdToChildren[FREE_PLAYLISTS_ROOT] = playlistFreeMetadata
    }

    /**
     * A null argument reloads the catalog from the source. A given list is copied, so later
     * changes to it are not seen here.
     */
    fun updateRecentChildren(recentCatalog: List<MediaMetadataCompat>?) {
        mediaIdToChildren[RECENT_ROOT] =
            (recentCatalog ?: musicSource.recentCatalog).toMutableList()
    }

    fun updatePlaylistsChildren(playlist: List<MediaMetadataCompat>?) {
        mediaIdToChildren[PLAYLISTS_ROOT] = (playlist ?: musicSource.playlistCatalog).toMutableList()
    }
    fun updateFreePlaylistsChildren(freePlaylist: List<MediaMetadataCompat>?) {
        mediaIdToChildren[FREE_PLAYLISTS_ROOT] = (freePlaylist ?: musicSource.freePlaylistCatalog).toMutableList()
    }

    fun updateMorningChildren() {
        mediaIdToChildren[MORNING_PODCAST_ROOT] =
            listOfNotNull(musicSource.morningPodcast).toMutableList()
    }

    /**
     * Lookup only: returns null for any ID not yet stored and never loads it.
     */
    operator fun get(mediaId: String): List<MediaMetadataCompat>? = mediaIdToChildren[mediaId]

    /**
     * Loads from the source only when the ID has no entry. An empty result is then cached too, so
     * that ID is not fetched again until an update method replaces it.
     */
    suspend fun getMedia(mediaId: String): List<MediaMetadataCompat>? {
        // Load and cache the playlist's children when they are not known yet
        if (mediaIdToChildren[mediaId] == null) {
            mediaIdToChildren[mediaId] = musicSource.loadPlaylist(mediaId).toMutableList()
        }
        return mediaIdToChildren[mediaId]
    }
}
