/*
 * Media browser service that serves a podcast catalog and plays one item at a time. onCreate
 * starts the catalog load and keeps the tree as a Deferred, so browsing, custom actions and
 * prepare all wait for the first load. Playback state lives in prepared, playWhenReady, speed and
 * state, and every change is published through setState. Items reach the MediaPlayer only through
 * prepare, which resets the player and prepares it asynchronously; the prepared listener then
 * plays or pauses according to playWhenReady.
 */
package com.selbetra.mediafin.media

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_URI
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import com.selbetra.mediafin.data.api.ApiClient
import com.selbetra.mediafin.managers.AuthManager
import com.selbetra.mediafin.managers.PlayedStateManager
import com.selbetra.mediafin.media.library.BrowseTree
import com.selbetra.mediafin.media.library.METADATA_KEY_UAMP_FLAGS
import com.selbetra.mediafin.media.library.MMESource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The podcast media browser service: browsing from [BrowseTree] over [MMESource], the REFRESH and
 * MORNING_PODCAST_DATA custom actions, the GET_DURATION command and playback through the
 * session's transport controls with an [android.media.MediaPlayer].
 */
class MusicService : MediaBrowserServiceCompat() {
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaSource: MMESource
    private lateinit var playedStateManager: PlayedStateManager
    /**
     * With SupervisorJob, one failing coroutine does not cancel the others, including the tree
     * load.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /** The tree, built once the source's first load is done (the loading runs on IO threads). */
    private lateinit var browseTree: Deferred<BrowseTree>

    private val player = MediaPlayer()
    /**
     * True only from the prepared callback until the next prepare or stop. Seek, pause, position
     * and duration reach the player only while it is set.
     */
    private var prepared = false
    /**
     * Set by onPlay even while buffering, so a play request made before preparation ends still
     * starts playback from the prepared listener.
     */
    private var playWhenReady = false
    private var speed = 1f
    /**
     * Last published state. setState() with no argument reuses it to refresh position or speed,
     * and onPlay uses it to detect a stopped player.
     */
    private var state = PlaybackStateCompat.STATE_NONE

    override fun onCreate() {
        super.onCreate()
        mediaSession = MediaSessionCompat(this, "MusicService").apply {
            setCallback(SessionCallback())
            isActive = true
        }
        sessionToken = mediaSession.sessionToken

        playedStateManager = PlayedStateManager(this).apply { cleanPlayedTracks() }
        val apiClient = ApiClient(this)
        mediaSource = MMESource(this, apiClient, AuthManager(this, apiClient), mediaSession)
        // async starts the load at once. A failure in load is kept in the Deferred and rethrown at
        // each await.
        browseTree = serviceScope.async {
            mediaSource.load()
            BrowseTree(this@MusicService, mediaSource)
        }

        player.setOnPreparedListener {
            prepared = true
            if (playWhenReady) startPlayer() else setState(PlaybackStateCompat.STATE_PAUSED)
        }
        // Completion reports STOPPED but leaves prepared true, so the next onPlay takes the
        // prepared branch and starts the player again.
        player.setOnCompletionListener { setState(PlaybackStateCompat.STATE_STOPPED) }
        player.setOnSeekCompleteListener { setState() }
    }

    override fun onDestroy() {
        // The scope is cancelled first so that pending loads and prepares stop before the session
        // and player they use are released.
        serviceScope.cancel()
        mediaSession.release()
        player.release()
        super.onDestroy()
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot =
        BrowserRoot(BrowseTree.BROWSABLE_ROOT, Bundle().apply {
            putBoolean(BrowseTree.MEDIA_SEARCH_SUPPORTED, true)
        })

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaItem>>) {
        // detach lets the result be sent after this method returns, because the tree may still be
        // loading. If getMedia gives null, null is sent.
        result.detach()
        serviceScope.launch {
            val children = browseTree.await().getMedia(parentId)
            result.sendResult(children?.map { it.toMediaItem() }?.toMutableList())
        }
    }

    override fun onCustomAction(action: String, extras: Bundle?, result: Result<Bundle>) {
        when (action) {
            MusicEvent.REFRESH.toString() -> {
                result.detach()
                serviceScope.launch {
                    // Awaiting the tree first makes sure the initial load has finished before
                    // refresh starts another one.
                    val tree = browseTree.await()
                    mediaSource.refresh()
                    tree.updateRecentChildren(null)
                    tree.updatePlaylistsChildren(null)
                    tree.updateFreePlaylistsChildren(null)
                    tree.updateMorningChildren()
                    val parentId = extras?.getString("parentId")
                    // With a parentId extra, only that node is announced as changed even though
                    // all four sections were rebuilt. Without the extra, all four roots are
                    // announced.
                    val parentIds = if (parentId != null) listOf(parentId) else listOf(BrowseTree.RECENT_ROOT,
                        BrowseTree.PLAYLISTS_ROOT, BrowseTree.FREE_PLAYLISTS_ROOT, BrowseTree.MORNING_PODCAST_ROOT)
                    parentIds.forEach { notifyChildrenChanged(it) }
                    result.sendResult(null)
                }
            }
            MusicEvent.MORNING_PODCAST_DATA.toString() -> {
                result.detach()
                serviceScope.launch {
                    // This is null when the morning root has no children or no entry, and the
                    // bundle then holds null under the key.
                    val clip = browseTree.await()[BrowseTree.MORNING_PODCAST_ROOT]?.firstOrNull()
                    result.sendResult(Bundle().apply {
                        putParcelable(MORNING_PODCAST_KEY, clip?.toMediaItem())
                    })
                }
            }
            else -> result.sendError(null)
        }
    }

    /**
     * The flags are stored in the metadata as a long and narrowed to the Int that MediaItem takes.
     */
    private fun MediaMetadataCompat.toMediaItem() = MediaItem(description, getLong(METADATA_KEY_UAMP_FLAGS).toInt())

    /**
     * Reports position 0 while nothing is prepared, instead of asking the player.
     */
    private fun setState(state: Int = this.state) {
        this.state = state
        mediaSession.setPlaybackState(PlaybackStateCompat.Builder()
            .setActions(ACTIONS)
            .setState(state, if (prepared) player.currentPosition.toLong() else 0L, speed)
            .build())
    }

    /**
     * The chosen speed is reapplied on every start, so a speed picked while paused takes effect
     * here.
     */
    private fun startPlayer() {
        player.start()
        player.playbackParams = PlaybackParams().setSpeed(speed)
        setState(PlaybackStateCompat.STATE_PLAYING)
    }

    /** Finds the item (in the given playlist, the loaded catalog, or from the API) and prepares it. */
    private fun prepare(mediaId: String, extras: Bundle?, play: Boolean) {
        serviceScope.launch {
            val tree = browseTree.await()
            // Lookup order is the playlist named by the album extra, then the loaded catalog, then
            // a single-track API load. For example, album "p1" and id "42" first search the
            // children of "p1". If every lookup fails, the coroutine returns and the current item
            // stays loaded.
            val item = extras?.getString(METADATA_KEY_ALBUM)?.let { tree.getMedia(it) }
                ?.find { it.getString(METADATA_KEY_MEDIA_ID) == mediaId }
                ?: mediaSource.find { it.getString(METADATA_KEY_MEDIA_ID) == mediaId }
                ?: mediaSource.loadTrack(mediaId)
                ?: return@launch
            // Metadata is set first so clients see the new item while it buffers; onPlay reads it
            // back to prepare again after a stop.
            mediaSession.setMetadata(item)
            if (play) playedStateManager.addPlayedTrack(mediaId)
            // Cleared before the reset so that seek, pause, position and duration skip the player
            // until the new item is prepared.
            prepared = false
            playWhenReady = play
            player.reset()
            player.setDataSource(item.getString(METADATA_KEY_MEDIA_URI))
            player.prepareAsync()
            setState(PlaybackStateCompat.STATE_BUFFERING)
        }
    }

    private inner class SessionCallback : MediaSessionCompat.Callback() {
        override fun onPlayFromMediaId(mediaId: String, extras: Bundle?) = prepare(mediaId, extras, true)

        override fun onPrepareFromMediaId(mediaId: String, extras: Bundle?) = prepare(mediaId, extras, false)

        /**
         * A play during buffering finds prepared false and state BUFFERING, so only playWhenReady
         * changes and the prepared listener starts playback.
         */
        override fun onPlay() {
            playWhenReady = true
            if (prepared) startPlayer()
            // after a stop, the session's metadata still names the item: prepare it again
            else if (state == PlaybackStateCompat.STATE_STOPPED) mediaSession.controller.metadata?.let {
                // The metadata bundle is passed as extras, so its album value drives the playlist
                // lookup just as on the first prepare.
                prepare(it.getString(METADATA_KEY_MEDIA_ID), it.bundle, true)
            }
        }

        override fun onPause() {
            playWhenReady = false
            if (prepared) player.pause()
            setState(PlaybackStateCompat.STATE_PAUSED)
        }

        override fun onStop() {
            playWhenReady = false
            // Unlike pause, stop drops the prepared item, so the next play has to prepare it
            // again.
            if (prepared) player.stop()
            prepared = false
            setState(PlaybackStateCompat.STATE_STOPPED)
        }

        override fun onSeekTo(pos: Long) {
            if (prepared) player.seekTo(pos.toInt())
        }

        override fun onSetPlaybackSpeed(speed: Float) {
            this@MusicService.speed = speed
            // When the player is not playing, only the field changes and startPlayer applies it at
            // the next start. The state is republished either way so clients see the new rate.
            if (player.isPlaying) player.playbackParams = PlaybackParams().setSpeed(speed)
            setState()
        }

        override fun onCommand(command: String, extras: Bundle?, cb: ResultReceiver?) {
            if (command == GET_DURATION) {
                // The duration is 0 while nothing is prepared. Any other command leaves the
                // receiver uncalled.
                cb?.send(0, Bundle().apply { putLong(DURATION_KEY, if (prepared) player.duration.toLong() else 0L) })
            }
        }
    }

    companion object {
        const val GET_DURATION = "GET_DURATION"
        /** The GET_DURATION answer: the current item's duration in ms. */
        const val DURATION_KEY = "duration"
        /** The MORNING_PODCAST_DATA answer: the morning clip as a MediaItem, or null. */
        const val MORNING_PODCAST_KEY = "morningPodcast"

        /**
         * The same action set is published in every state; the callbacks guard with prepared
         * instead.
         */
        private const val ACTIONS = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or
            PlaybackStateCompat.ACTION_SEEK_TO or PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
            PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID or PlaybackStateCompat.ACTION_SET_PLAYBACK_SPEED
    }
}
