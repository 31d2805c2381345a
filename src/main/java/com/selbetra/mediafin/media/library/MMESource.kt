/*
 * Fetches recent clips, playlists, sponsored playlists, a morning podcast, single playlists and
 * single clips from the API, and turns each result into MediaMetadataCompat entries for a media
 * session. load and refresh both run loadCatalogs, which fills the public catalog fields in a
 * fixed order: freePlaylistCatalog is derived from playlistCatalog, so it must come after it.
 * loadCatalogs then reports success, which decides whether state becomes initialized or error. On
 * error, an error playback state is also pushed to the media session. The private catalog list,
 * which iterator exposes, grows as loadRecentCatalog, loadPlaylist and loadTrack append to it, and
 * refresh empties it first.
 */
package com.selbetra.mediafin.media.library

import android.content.Context
import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import com.selbetra.mediafin.R
import com.selbetra.mediafin.data.api.ApiClient
import com.selbetra.mediafin.managers.AuthManager
import com.selbetra.mediafin.media.createErrorPlayBackState
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every blocking execute() call in this class runs inside withContext(Dispatchers.IO), so the
 * calls do not block the caller's dispatcher.
 */
@Suppress("BlockingMethodInNonBlockingContext")
class MMESource(private val context: Context, private val apiClient: ApiClient, private val authManager: AuthManager, private val mediaSession: MediaSessionCompat) : AbstractMusicSource() {
    /**
     * These four public fields are written by loadCatalogs on each load or refresh. A part whose
     * request fails is reset to an empty list.
     */
    var recentCatalog: List<MediaMetadataCompat> = emptyList()
    var playlistCatalog: List<MediaMetadataCompat> = emptyList()
    var freePlaylistCatalog: List<MediaMetadataCompat> = emptyList()
    /**
     * Null when the morning podcast request throws or returns no body; this never counts as a load
     * failure.
     */
    var morningPodcast: MediaMetadataCompat? = null

    /**
     * Only recent clips, clips of loaded playlists and single tracks are appended here; playlist
     * entries are not. load does not clear it, while refresh does.
     */
    private var catalog: List<MediaMetadataCompat> = emptyList()

    init {
        // Stays initializing until load or refresh assigns initialized or error.
        state = STATE_INITIALIZING
    }

    /**
     * Iterates the current contents of catalog, so the items depend on which loaders have run so
     * far.
     */
    override fun iterator(): Iterator<MediaMetadataCompat> = catalog.iterator()

    /**
     * Maps the boolean from loadCatalogs to a state. If anything outside the per-part catches
     * throws, it is logged and state keeps its previous value.
     */
    override suspend fun load() {
        try {
            state = if (loadCatalogs()) {
                STATE_INITIALIZED
            } else {
                // Sends the error to the session before state is set, so the failure is visible
                // even if the state assignment triggers further work.
                sendErrorToAutomotive()
                STATE_ERROR
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }

    }

    /**
     * Same flow as load, but catalog is emptied first so the recent clips appended again by
     * loadRecentCatalog are not duplicated.
     */
    override suspend fun refresh() {
        try {
            catalog = emptyList()
            state = if (loadCatalogs()) {
                STATE_INITIALIZED
            } else {
                sendErrorToAutomotive()
                STATE_ERROR
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }

    }

    /**
     * Builds the error playback state from the localized automotive error string and sets it on
     * the session, replacing its current playback state.
     */
    private fun sendErrorToAutomotive() {
        val errorMessage = context.getString(R.string.automotive_error_message)
        val stateBuilder = createErrorPlayBackState(errorMessage)
        mediaSession.setPlaybackState(stateBuilder)
    }

    /**
     * Returns false if any of the recent, playlist or free-playlist steps throws. Example: if the
     * playlist request has no body, playlistCatalog and freePlaylistCatalog both end up empty,
     * recentCatalog still loads, and the result is false.
     */
    private suspend fun loadCatalogs(): Boolean {
        var isSuccess = true

        try {
            recentCatalog = loadRecentCatalog()
        } catch (e: Exception) {
            recentCatalog = emptyList()
            isSuccess = false
        }

        try {
            playlistCatalog = loadPlaylistCatalog()
        } catch (e: Exception) {
            playlistCatalog = emptyList()
            isSuccess = false
        }

        try {
            // Uses the playlistCatalog just assigned above. After a playlist failure it filters an
            // empty list, but the subscription request still runs.
            freePlaylistCatalog = loadFreePlayListCatalog(playlistCatalog)
        } catch (e: Exception) {
            freePlaylistCatalog = emptyList()
            isSuccess = false
        }

        // Not wrapped because loadMorningPodcast catches its own exceptions. Its null result
        // leaves isSuccess unchanged.
        morningPodcast = loadMorningPodcast()

        return isSuccess
    }

    /**
     * Copies nine known entries of the map into the builder under the LINK_KEY constants. A key
     * missing from the map stores a null string under its constant.
     */
    private fun addDirectoryLinks(metaData: MediaMetadataCompat.Builder, directoryLinks: Map<String, String>) {
        metaData.putString(APPLEPODCASTS_LINK_KEY, directoryLinks["applePodcasts"])
        metaData.putString(GOOGLEPODCASTS_LINK_KEY, directoryLinks["googlePodcasts"])
        metaData.putString(SPOTIFY_LINK_KEY, directoryLinks["spotify"])
        metaData.putString(STITCHER_LINK_KEY, directoryLinks["stitcher"])
        metaData.putString(TUNEIN_LINK_KEY, directoryLinks["tuneIn"])
        metaData.putString(GOOGLEPLAY_LINK_KEY, directoryLinks["googlePlay"])
        metaData.putString(RSSFEED_LINK_KEY, directoryLinks["rssFeed"])
        metaData.putString(IHEART_LINK_KEY, directoryLinks["iheart"])
        metaData.putString(AMAZONMUSIC_LINK_KEY, directoryLinks["amazonMusic"])
    }

    /**
     * Throws "No data" when the response body is null; loadCatalogs catches this and marks the
     * load as failed. Builds one entry per clip, appends the entries to catalog and returns them.
     */
    suspend fun loadRecentCatalog(): List<MediaMetadataCompat> {
        return withContext(Dispatchers.IO) {
            // The agency resource string selects which agency's recent clips are requested.
            val clipResults = apiClient.getAuthApiService().getRecentClips(context.resources.getString(R.string.agency)).execute().body()
                    ?: throw Exception("No data")

            val recentClips = clipResults.clips.map { clip ->

                val artworkUri = Uri.parse(clip.imageUrl)
                // Icon and album art use the mapped URI, while the unmapped artwork URI is kept
                // under ORIGINAL_ARTWORK_URI_KEY.
                val mapUri = AlbumArtContentProvider.mapUri(artworkUri)
                // Chapters are serialized to a JSON string with Gson. The empty-string fallback is
                // never stored, because CHAPTERS_KEY is only written when chapters is non-null.
                val chaptersJsonString = clip.chapters?.let { Gson().toJson(it) }
                val chapters = chaptersJsonString ?: ""

                // The subtitle always reads playlists[0], so a clip with no playlists throws and
                // fails the whole recent load. Example: when sponsored-playlist is "true", the
                // subtitle becomes the localized sponsored word, a space, then the playlist title;
                // any other value gives just the title.
                val subTitle: String = if (clip.customFieldData != null) {
                    if (clip.customFieldData?.get("sponsored-playlist") == "true") {
                        "${context.getString(R.string.sponsored)} ${clip.playlists[0].title}"
                    } else {
                        clip.playlists[0].title
                    }
                } else {
                    clip.playlists[0].title
                }

                MediaMetadataCompat.Builder().fromMMEClip(clip, null).apply {
                    putString(METADATA_KEY_DISPLAY_SUBTITLE, subTitle)
                    putString(METADATA_KEY_DISPLAY_ICON_URI, mapUri.toString())
                    putString(METADATA_KEY_ALBUM_ART_URI, mapUri.toString())
                    putString(ORIGINAL_ARTWORK_URI_KEY, artworkUri.toString())
                    putString(PUBLISHED_AT_KEY, clip.publishedUtc)
                    // The share URL and sponsored flag are written only when custom field data
                    // exists. A missing entry inside it stores null.
                    if (clip.customFieldData != null) {
                        putString(SHARE_URL_KEY, clip.customFieldData?.get("articleshareurl"))
                        putString(SPONSORED_KEY, clip.customFieldData?.get("sponsored-playlist"))
                    }
                    if (clip.chapters != null) {
                        putString(CHAPTERS_KEY, chapters)
                    }
                    // A null programId is stored as an empty string.
                    putString(PROGRAM_ID_KEY, clip.programId ?: "")
                    putString(DESCRIPTION_HTML_KEY, clip.descriptionHtml)

                    // Directory links come from the clip's first playlist, not from the clip
                    // itself.
                    clip.playlists[0].directoryLinks?.let { addDirectoryLinks(this, it) }
                }.build()
            }

            val catalogAdd = mutableListOf<MediaMetadataCompat>()
            catalogAdd.addAll(recentClips)

            // Copy the metadata into the description extras
            for (track in catalogAdd) {
                // Copies every metadata key into the description extras so readers of the
                // description see the custom keys too. If a description has no extras bundle,
                // nothing is copied.
                track.description.extras?.putAll(track.bundle)
            }

            // Appends to catalog, and the same list is returned to loadCatalogs for recentCatalog.
            catalog += catalogAdd
            catalogAdd
        }
    }

    /**
     * Requests the subscription list, records whether the user has any through authManager, and
     * returns either the full playlist list or only its non-premium entries.
     */
    suspend fun loadFreePlayListCatalog(playlistCatalog: List<MediaMetadataCompat>): List<MediaMetadataCompat> {
        return withContext(Dispatchers.IO) {
            val subscriptionResponse = apiClient.getAuthApiService().getSubscription().execute().body()
            // A null body, null subscriptions or an empty list all count as not subscribed.
            val hasSubscription = subscriptionResponse?.subscriptions?.isNotEmpty() == true
            // Stored before branching. If the request throws, nothing is stored and loadCatalogs
            // treats the step as failed.
            authManager.storeHasSubscriptions(hasSubscription)

            if (hasSubscription) {
                playlistCatalog
            } else {
                val freePlaylists = mutableListOf<MediaMetadataCompat>()

                playlistCatalog.forEach { playlist ->
                    val isPremium = playlist.description.extras?.getString(PREMIUM_KEY) == "true"
                    if (!isPremium) {
                        freePlaylists.add(playlist)
                    }
                }

                freePlaylists
            }
        }
    }

    /**
     * Makes two requests, for the agency and then for the sponsor agency. Either null body throws,
     * discarding both lists. Playlists with a null artworkUrl are skipped in both lists.
     */
    suspend fun loadPlaylistCatalog(): List<MediaMetadataCompat> {
        return withContext(Dispatchers.IO) {
            val playlistResult = apiClient.getAuthApiService().getPlaylists(context.resources.getString(R.string.agency)).execute().body()
                    ?: throw Exception("No data")
            val playlists = playlistResult.playlists.filter { playlist -> playlist.artworkUrl != null }.map { playlist ->
                val artworkUri = Uri.parse(playlist.artworkUrl)
                val mapUri = AlbumArtContentProvider.mapUri(artworkUri)

                MediaMetadataCompat.Builder().fromMMEPlaylist(playlist).apply {
                    putString(METADATA_KEY_DISPLAY_ICON_URI, mapUri.toString())
                    putString(METADATA_KEY_ALBUM_ART_URI, mapUri.toString())
                    putString(METADATA_KEY_DISPLAY_SUBTITLE, playlist.description)
                    if (playlist.customFieldData != null) {
                        putString(PREMIUM_KEY, playlist.customFieldData?.get("premium"))
                    }
                    putString(ORIGINAL_ARTWORK_URI_KEY, artworkUri.toString())
                }.build()
            }

            val catalogAdd = mutableListOf<MediaMetadataCompat>()
            catalogAdd.addAll(playlists)

            // Copies the bundle into the extras of the regular playlists, which is where
            // loadFreePlayListCatalog reads PREMIUM_KEY.
            for (track in catalogAdd) {
                track.description.extras?.putAll(track.bundle)
            }

            val sponsoredCatalog = apiClient.getAuthApiService().getPlaylists(context.resources.getString(R.string.sponsor_agency)).execute().body()
                    ?: throw Exception("No data")
            val sponsoredCatalogPlaylists = sponsoredCatalog.playlists.filter { playlist -> playlist.artworkUrl != null }.map { playlist ->
                val artworkUri = Uri.parse(playlist.artworkUrl)
                val mapUri = AlbumArtContentProvider.mapUri(artworkUri)
                // Sponsored subtitles combine the localized sponsored word with the playlist
                // description, where regular playlists use the description alone.
                val sponsoredPlaylistTitle = "${context.getString(R.string.sponsored)} ${playlist.description}"

                MediaMetadataCompat.Builder().fromMMEPlaylist(playlist).apply {
                    // Sets the title and display title explicitly to the playlist title.
                    // SPONSORED_KEY is always "true" for these entries, and PREMIUM_KEY is never
                    // set, so they always pass the free filter.
                    putString(METADATA_KEY_TITLE, playlist.title)
                    putString(METADATA_KEY_DISPLAY_TITLE, playlist.title)
                    putString(METADATA_KEY_DISPLAY_SUBTITLE, sponsoredPlaylistTitle)
                    putString(METADATA_KEY_DISPLAY_ICON_URI, mapUri.toString())
                    putString(METADATA_KEY_ALBUM_ART_URI, mapUri.toString())
                    putString(ORIGINAL_ARTWORK_URI_KEY, artworkUri.toString())
                    putString(SPONSORED_KEY, "true")
                }.build()
            }

            catalogAdd.addAll(sponsoredCatalogPlaylists)

            // Also covers the sponsored entries; the regular entries already copied above get the
            // same values again.
            for (track in catalogAdd) {
                track.description.extras?.putAll(track.bundle)
            }

            catalogAdd
        }
    }

    /**
     * Returns null when the body is null or any step throws, logging the exception. Unlike recent
     * clips, no subtitle or sponsored flag is set, and the result is not added to catalog.
     */
    suspend fun loadMorningPodcast(): MediaMetadataCompat? {
        return withContext(Dispatchers.IO) {
            var morningPodcast: MediaMetadataCompat? = null

            try {
                val clip = apiClient.getAuthApiService().getMorningPodcast(context.resources.getString(R.string.agency)).execute().body()
                if (clip != null) {
                    val artworkUri = Uri.parse(clip.imageUrl)
                    val mapUri = AlbumArtContentProvider.mapUri(artworkUri)
                    val chaptersJsonString = clip.chapters?.let { Gson().toJson(it) }
                    val chapters = chaptersJsonString ?: ""

                    val metaData = MediaMetadataCompat.Builder().fromMMEClip(clip, null).apply {
                        putString(METADATA_KEY_DISPLAY_ICON_URI, mapUri.toString())
                        putString(METADATA_KEY_ALBUM_ART_URI, mapUri.toString())
                        putString(ORIGINAL_ARTWORK_URI_KEY, artworkUri.toString())
                        putString(PUBLISHED_AT_KEY, clip.publishedUtc)
                        putString(PROGRAM_ID_KEY, clip.programId ?: "")
                        putString(DESCRIPTION_HTML_KEY, clip.descriptionHtml)

                        if (clip.customFieldData != null) {
                            putString(SHARE_URL_KEY, clip.customFieldData?.get("articleshareurl"))
                        }
                        if (clip.chapters != null) {
                            putString(CHAPTERS_KEY, chapters)
                        }
                        // Reads the first playlist of the clip; an empty playlist list throws and
                        // is caught below, giving null.
                        clip.playlists[0].directoryLinks?.let { addDirectoryLinks(this, it) }
                    }.build()
                    metaData.description.extras?.putAll(metaData.bundle)

                    morningPodcast = metaData
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
            }

            return@withContext morningPodcast
        }
    }

    /**
     * Fetches the clips of the playlist identified by mediaId and passes that id to fromMMEClip.
     * Any exception returns an empty list without logging, and a null body appends nothing.
     */
    suspend fun loadPlaylist(mediaId: String): List<MediaMetadataCompat> {
        return withContext(Dispatchers.IO) {
            try {
                val clips = apiClient.getAuthApiService().getPlaylist(mediaId).execute().body()

                val results = mutableListOf<MediaMetadataCompat>()

                clips?.let { playlist ->
                    results.addAll(playlist.clips.map { clip ->
                        val artworkUri = Uri.parse(clip.imageUrl)
                        val mapUri = AlbumArtContentProvider.mapUri(artworkUri)

                        MediaMetadataCompat.Builder().fromMMEClip(clip, mediaId).apply {
                            putString(METADATA_KEY_DISPLAY_ICON_URI, mapUri.toString())
                            putString(METADATA_KEY_ALBUM_ART_URI, mapUri.toString())
                            putString(ORIGINAL_ARTWORK_URI_KEY, artworkUri.toString())
                            putString(PUBLISHED_AT_KEY, clip.publishedUtc)
                            if (clip.customFieldData != null) {
                                putString(SHARE_URL_KEY, clip.customFieldData?.get("articleshareurl"))
                            }
                            putString(PROGRAM_ID_KEY, clip.programId ?: "")
                            putString(DESCRIPTION_HTML_KEY, clip.descriptionHtml)

                            // Chapters are not stored for playlist clips, unlike recent clips and
                            // single tracks.
                            clip.playlists[0].directoryLinks?.let { addDirectoryLinks(this, it) }
                        }.build()
                    })

                    for (track in results) {
                        track.description.extras?.putAll(track.bundle)
                    }
                }

                // The results are appended to catalog, so loading the same playlist twice adds its
                // clips twice until refresh clears the list.
                catalog += results

                return@withContext results
            } catch (e: Exception) {
                return@withContext mutableListOf<MediaMetadataCompat>()
            }
        }
    }

    /**
     * Fetches one clip by mediaId and appends it to catalog. The result is null on a null body or
     * on any logged exception. Its bundle is not copied into the description extras here, unlike
     * the other loaders.
     */
    suspend fun loadTrack(mediaId: String): MediaMetadataCompat? {
        return withContext(Dispatchers.IO) {
            var metaData: MediaMetadataCompat? = null

            try {
                val clip = apiClient.getAuthApiService().getClip(mediaId).execute().body()
                if (clip != null) {
                    val artworkUri = Uri.parse(clip.imageUrl)
                    val mapUri = AlbumArtContentProvider.mapUri(artworkUri)
                    val chaptersJsonString = clip.chapters?.let { Gson().toJson(it) }
                    val chapters = chaptersJsonString ?: ""

                    metaData = MediaMetadataCompat.Builder().fromMMEClip(clip, null).apply {
                        putString(METADATA_KEY_DISPLAY_ICON_URI, mapUri.toString())
                        putString(METADATA_KEY_ALBUM_ART_URI, mapUri.toString())
                        putString(ORIGINAL_ARTWORK_URI_KEY, artworkUri.toString())
                        putString(PUBLISHED_AT_KEY, clip.publishedUtc)
                        putString(PROGRAM_ID_KEY, clip.programId ?: "")
                        putString(DESCRIPTION_HTML_KEY, clip.descriptionHtml)
                        if (clip.chapters != null) {
                            putString(CHAPTERS_KEY, chapters)
                        }
                        clip.playlists[0].directoryLinks?.let { addDirectoryLinks(this, it) }
                    }.build()
                }

                metaData?.let {
                    catalog += listOf(it)
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
            }

            return@withContext metaData
        }

    }

    /**
     * Bundle keys for the custom metadata values, written into MediaMetadataCompat and then copied
     * into description extras where the loaders do so.
     */
    companion object {
        const val TAG = "MMESource"

        const val ID_KEY = "com.selbetra.mediafin.ID_KEY"
        const val TITLE_KEY = "com.selbetra.mediafin.TITLE_KEY"
        const val ARTIST_KEY = "com.selbetra.mediafin.ARTIST_KEY"
        const val DURATION_KEY = "com.selbetra.mediafin.DURATION_KEY"
        const val PREMIUM_KEY = "com.selbetra.mediafin.PREMIUM_KEY"
        const val ALBUM_ART_URI_KEY = "com.selbetra.mediafin.ALBUM_ART_URI_KEY"
        const val PUBLISHED_AT_KEY = "com.selbetra.mediafin.PUBLISHED_AT"
        const val SHARE_URL_KEY = "com.selbetra.mediafin.SHARE_URL_KEY"
        const val SPONSORED_KEY = "com.selbetra.mediafin.SPONSORED"
        const val ORIGINAL_ARTWORK_URI_KEY = "com.selbetra.mediafin.JSON_ARTWORK_URI"
        const val CHAPTERS_KEY = "com.selbetra.mediafin.CHAPTERS_KEY"
        const val PROGRAM_ID_KEY = "com.selbetra.mediafin.PROGRAM_ID_KEY"
        const val DESCRIPTION_HTML_KEY = "com.selbetra.mediafin.DESCRIPTION_HTML_KEY"

        /**
         * Keys for the directory links that addDirectoryLinks fills from the playlist's
         * directoryLinks map.
         */
        const val APPLEPODCASTS_LINK_KEY = "com.selbetra.mediafin.applePodcastsLink"
        const val GOOGLEPODCASTS_LINK_KEY = "com.selbetra.mediafin.googlePodcastsLink"
        const val SPOTIFY_LINK_KEY = "com.selbetra.mediafin.spotifyLink"
        const val STITCHER_LINK_KEY = "com.selbetra.mediafin.stitcherLink"
        const val TUNEIN_LINK_KEY = "com.selbetra.mediafin.tuneInLink"
        const val GOOGLEPLAY_LINK_KEY = "com.selbetra.mediafin.googlePlayLink"
        const val RSSFEED_LINK_KEY = "com.selbetra.mediafin.rssFeedLink"
        const val IHEART_LINK_KEY = "com.selbetra.mediafin.iheartLink"
        const val AMAZONMUSIC_LINK_KEY = "com.selbetra.mediafin.amazonMusicLink"
    }
}
