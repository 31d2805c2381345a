/*
 * Bridges a media-browser playback service to React Native JavaScript: it relays commands, answers
 * queries through promises, and turns playback data into JSON strings or plain values. init must
 * run first, because it creates the MusicServiceConnection and PlayedStateManager that every other
 * method reads; until then those lateinit properties throw on access. Commands go to the
 * connection's transportControls or are sent as custom actions on its media browser, and getters
 * resolve from the connection's current LiveData values. The two observer fields push state and
 * track changes to JavaScript as the "playback-state" and "playback-track-changed" events, and one
 * shared Gson instance does all the serialization.
 */
package com.selbetra.mediafin.modules.musicServiceModule

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DURATION
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.lifecycle.Observer

import com.selbetra.mediafin.R
import com.selbetra.mediafin.data.model.Chapter
import com.selbetra.mediafin.managers.PlayedStateManager
import com.selbetra.mediafin.media.MediaItemData
import com.selbetra.mediafin.media.MusicEvent
import com.selbetra.mediafin.media.MusicService
import com.selbetra.mediafin.media.MusicServiceConnection
import com.selbetra.mediafin.media.NOTHING_PLAYING
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MusicServiceModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Assigned only by init; reading it before init throws UninitializedPropertyAccessException.
     */
    lateinit var musicServiceConnection: MusicServiceConnection
    val gson: Gson = Gson()
    /**
     * Created in init and read only by getPlayedTracks.
     */
    private lateinit var playedStateManager: PlayedStateManager

    /**
     * Asks MusicServiceConnection.getInstance for a connection whose component points at the
     * MusicService class in this package.
     */
    private fun provideMusicServiceConnection(context: Context) =
        MusicServiceConnection.getInstance(
            context,
            ComponentName(context, MusicService::class.java)
        )

    /**
     * Shape of the JSON that getNowPlaying and nowPlayingObserver send to JavaScript; mediaId and
     * albumArtUri are always non-null, while the optional strings and chapters may be null.
     */
    data class NowPlayingMetadata(
        val mediaId: String,
        val albumArtUri: String,
        val title: String?,
        val subtitle: String?,
        val duration: Number, // In seconds
        val publishedAt: String?,
        val description: String?,
        val descriptionHtml: String?,
        val shareUrl: String?,
        val directoryLinks: Map<String, String?>,
        val chapters: Array<Chapter>?
    )

    @ReactMethod
    fun init(callback: Promise) {
        // Construct our musicServiceConnection

        val context = reactApplicationContext
        val connection = provideMusicServiceConnection(context)
        playedStateManager = PlayedStateManager(context)

        // The coroutine receives the connection, this module and the promise, so the promise is
        // resolved or rejected inside InitCoroutine, not here.
        GlobalScope.launch(Dispatchers.Main, block = InitCoroutine(connection, this, callback))

        // The field is assigned after the launch call returns, not inside the coroutine.
        musicServiceConnection = connection
    }

    /**
     * Subscribe a callback to receive updates from the lib.
     *
     * @param mediaId the media id to subscribe to media browser changes for.
     */
    @ReactMethod
    fun subscribe(mediaId: String) {
        musicServiceConnection.subscribe(mediaId, subscriptionCallback)
    }

    /**
     * A single instance is kept so unsubscribe passes the very same callback object that subscribe
     * registered.
     */
    private val subscriptionCallback: SubscriptionCallback =  SubscriptionCallback(reactContext, this)

    /**
     * Unsubscribes a callback to receive updates from the lib.
     *
     * @param mediaId the media id to unsubscribe from media browser changes for.
     */
    @ReactMethod
    fun unsubscribe(mediaId: String) {
        musicServiceConnection.unsubscribe(mediaId, subscriptionCallback)
    }

    @ReactMethod
    fun refresh (mediaId: String?) {
        val bundle = Bundle()
        // Without a media id the REFRESH action is sent with an empty bundle.
        if (mediaId != null) bundle.putString("parentId", mediaId)

        // When the browser is not connected the refresh is silently dropped, and no result
        // callback is attached.
        if (musicServiceConnection.mediaBrowser.isConnected) {
            musicServiceConnection.mediaBrowser.sendCustomAction(
                MusicEvent.REFRESH.toString(),
                bundle,
                null
            )
        }
    }

    @ReactMethod
    fun fetchMorningPodcastData() {
        // Results of this custom action come back through dataCallback, not as a return value; if
        // the browser is disconnected nothing is sent.
        if (musicServiceConnection.mediaBrowser.isConnected) {
            musicServiceConnection.mediaBrowser.sendCustomAction(
                MusicEvent.MORNING_PODCAST_DATA.toString(),
                null,
                dataCallback
            )
        }
    }

    private val dataCallback: DataCallback = DataCallback(reactContext, this)

    /**
     * Reads nine link extras; each entry is null when its key is absent, and a null bundle gives
     * an empty map.
     */
    fun getDirectoryLinks(extras: Bundle?): Map<String, String?> {
        return when {
            extras != null -> {
                mapOf(
                    "applePodcastsLink" to extras.getString("com.selbetra.mediafin.applePodcastsLink"),
                    "googlePodcastsLink" to extras.getString("com.selbetra.mediafin.googlePodcastsLink"),
                    "spotifyLink" to extras.getString("com.selbetra.mediafin.spotifyLink"),
                    "stitcherLink" to extras.getString("com.selbetra.mediafin.stitcherLink"),
                    "tuneInLink" to extras.getString("com.selbetra.mediafin.tuneInLink"),
                    "googlePlayLink" to extras.getString("com.selbetra.mediafin.googlePlayLink"),
                    "rssFeedLink" to extras.getString("com.selbetra.mediafin.rssFeedLink"),
                    "iheartLink" to extras.getString("com.selbetra.mediafin.iheartLink"),
                    "amazonMusicLink" to extras.getString("com.selbetra.mediafin.amazonMusicLink")
                )
            }
            else -> mutableMapOf()
        }
    }

    /**
     * Emits the raw integer state constant, such as PlaybackStateCompat.STATE_PLAYING, not a name.
     */
    val playbackStateObserver = Observer<PlaybackStateCompat> {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("playback-state", it.state)
    }

    val nowPlayingObserver = Observer<MediaMetadataCompat> {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(
                "playback-track-changed",
                when {
                    // Metadata with zero duration or no media id counts as nothing playing, and
                    // null is emitted instead of JSON.
                    it.getLong(METADATA_KEY_DURATION) != 0L && it.getString(METADATA_KEY_MEDIA_ID) != null -> {
                        // Only the exact string "true" marks an item as sponsored; a missing key
                        // or any other value means not sponsored.
                        val isSponsored: Boolean = it.bundle.getString("com.selbetra.mediafin.SPONSORED") == "true"
                        // Duration uses integer division, so 90500 ms becomes 90 seconds, and a
                        // chapters string that is not a JSON array of Chapter makes Gson's
                        // fromJson throw.
                        gson.toJson(
                            NowPlayingMetadata(
                                it.getString(METADATA_KEY_MEDIA_ID)!!,
                                it.description.iconUri.toString(),
                                it.getString(METADATA_KEY_TITLE)?.trim(),
                                when {
                                    isSponsored  -> {
                                        // A missing subtitle turns into the text "null" through
                                        // toString; otherwise every occurrence of the localized
                                        // sponsored label is removed, then surrounding whitespace
                                        // is trimmed.
                                        it.getString(METADATA_KEY_DISPLAY_SUBTITLE).toString()
                                            .replace(reactApplicationContext.applicationContext.getString(R.string.sponsored), "").trim()
                                    }
                                    else -> {
                                        it.getString(METADATA_KEY_DISPLAY_SUBTITLE).toString().trim()
                                    }
                                },
                                it.getLong(METADATA_KEY_DURATION) / 1000,
                                it.bundle.getString("com.selbetra.mediafin.PUBLISHED_AT"),
                                it.description.description.toString(),
                                it.bundle.getString("com.selbetra.mediafin.DESCRIPTION_HTML_KEY"),
                                it.bundle.getString("com.selbetra.mediafin.SHARE_URL_KEY"),
                                getDirectoryLinks(it.bundle),
                                it.bundle.getString("com.selbetra.mediafin.CHAPTERS_KEY")?.let { chaptersString ->
                                    gson.fromJson(
                                        chaptersString,
                                        Array<Chapter>::class.java
                                    )
                                }
                            )
                        )
                    }
                    else -> null
                }
            )
    }

    /**
     * Turns each browser item into one MediaItemData JSON string, in list order; an item without a
     * media id throws on the !! assertion. A missing title or description becomes "null", missing
     * HTML becomes "", and a missing duration extra reads as 0, so 0 seconds; for example 61999 ms
     * becomes 61.
     */
    fun mediaToJson(mediaItems: List<MediaBrowserCompat.MediaItem>): List<String> {
        return mediaItems.map {
            // Items without extras are never treated as sponsored.
            val isSponsored = it.description.extras?.getString("com.selbetra.mediafin.SPONSORED") == "true"
            gson.toJson(
                MediaItemData(
                    it.mediaId!!,
                    it.description.title.toString(),
                    when {
                        isSponsored  -> {
                            it.description.subtitle.toString()
                                .replace(reactApplicationContext.applicationContext.getString(R.string.sponsored), "").trim()
                        }
                        else -> {
                            it.description.subtitle.toString().trim()
                        }
                    },
                    it.description.description.toString(),
                    it.description.extras?.getString("com.selbetra.mediafin.DESCRIPTION_HTML_KEY") ?: "",
                    it.description.iconUri.toString(),
                    (it.description.extras?.getLong(METADATA_KEY_DURATION) ?: 0L) / 1000,
                    isSponsored,
                    it.description.extras?.getString("com.selbetra.mediafin.PUBLISHED_AT"),
                    it.description.extras?.getString("com.selbetra.mediafin.SHARE_URL_KEY")
                )
            )
        }
    }


    /**
     * Returns a null or JSON string.
     *
     * @param callback resolved with a JSON NowPlayingMetadata object that represents the now playing content, or null.
     */
    @ReactMethod
    fun getNowPlaying(callback: Promise) {
        // With no current value it falls back to NOTHING_PLAYING, which then goes through the same
        // duration and media id test below.
        val nowPlaying =
            (musicServiceConnection.nowPlaying.value ?: NOTHING_PLAYING)

        callback.resolve(
            when {
                // Applies the same conversion as nowPlayingObserver, so the promise and the event
                // give JavaScript the same JSON shape, or null when nothing qualifies.
                nowPlaying.getLong(METADATA_KEY_DURATION) != 0L && nowPlaying.getString(METADATA_KEY_MEDIA_ID) != null -> {
                    val isSponsored: Boolean = nowPlaying.bundle.getString("com.selbetra.mediafin.SPONSORED") == "true"
                    gson.toJson(
                        NowPlayingMetadata(
                            nowPlaying.getString(METADATA_KEY_MEDIA_ID)!!,
                            nowPlaying.description.iconUri.toString(),
                            nowPlaying.getString(METADATA_KEY_TITLE)?.trim(),
                            when {
                                isSponsored  -> {
                                    nowPlaying.getString(METADATA_KEY_DISPLAY_SUBTITLE).toString()
                                        .replace(reactApplicationContext.applicationContext.getString(R.string.sponsored), "").trim()
                                }
                                else -> {
                                    nowPlaying.getString(METADATA_KEY_DISPLAY_SUBTITLE).toString().trim()
                                }
                            },
                            nowPlaying.getLong(METADATA_KEY_DURATION) / 1000,
                            nowPlaying.bundle.getString("com.selbetra.mediafin.PUBLISHED_AT"),
                            nowPlaying.description.description.toString(),
                            nowPlaying.bundle.getString("com.selbetra.mediafin.DESCRIPTION_HTML_KEY"),
                            nowPlaying.bundle.getString("com.selbetra.mediafin.SHARE_URL_KEY"),
                            getDirectoryLinks(nowPlaying.bundle),
                            nowPlaying.getString("com.selbetra.mediafin.CHAPTERS_KEY")?.let { chaptersString ->
                                gson.fromJson(
                                    chaptersString,
                                    Array<Chapter>::class.java
                                )
                            }
                        )
                    )
                }
                else -> null
            }
        )
    }

    /**
     * Returns a current position.
     *
     * @param callback A string representing the current position in seconds (not ms).
     */
    @ReactMethod
    fun getCurrentPosition(callback: Promise) {
        val playbackState = musicServiceConnection.playbackState.value

        // getCurrentPosition(null) projects the position forward from the state's last update
        // time; Math.rint rounds half to even, so 2500 ms gives "2.0", 3500 ms gives "4.0", and no
        // state gives "0.0".
        callback.resolve(
            Math.rint((playbackState?.getCurrentPosition(null) ?: 0L) / 1000.toDouble())
                .toString()
        )
    }

    /**
     * Returns the duration of the current item.
     *
     * @param callback resolved with the duration
     */
    @ReactMethod
    fun getDuration(callback: Promise) {
        // The promise is handed to DurationCallback, which handles the reply to the GET_DURATION
        // command.
        musicServiceConnection.sendCommand("GET_DURATION", null, DurationCallback(callback))
    }

    @ReactMethod
    fun getPlaybackState(callback: Promise) {
        val playbackState = musicServiceConnection.playbackState.value

        // Resolves null before the first state arrives, otherwise the integer state constant.
        callback.resolve(playbackState?.state)
    }

    @ReactMethod
    fun play() {
        musicServiceConnection.transportControls.play()
    }

    @ReactMethod
    fun pause() {
        musicServiceConnection.transportControls.pause()
    }

    @ReactMethod
    fun stop() {
        musicServiceConnection.transportControls.stop()
    }

    /**
     * Seek to a specific playback position.
     *
     * @param position The position to seek to, in seconds (not ms).
     */
    @ReactMethod
    fun seekTo(position: Double, callback: Promise) {
        // toLong drops the fraction before scaling, so 12.7 seconds seeks to 12000 ms.
        musicServiceConnection.transportControls.seekTo(position.toLong() * 1000)
        // Resolves right away with the millisecond value as a string, without waiting for the seek
        // to finish.
        callback.resolve((position.toLong() * 1000).toString())
    }

    @ReactMethod
    fun getRate(callback: Promise) {
        val playbackState = musicServiceConnection.playbackState.value
        // Falls back to 1F when no state exists yet, so JavaScript gets "1.0".
        callback.resolve((playbackState?.playbackSpeed ?: 1F).toString())
    }

    @ReactMethod
    fun setRate(speed: String, callback: Promise) {
        // A speed string that is not numeric makes toFloat throw NumberFormatException before the
        // promise is resolved.
        musicServiceConnection.transportControls.setPlaybackSpeed(speed.toFloat())
        // Echoes the input string back, not the speed the player actually applied.
        callback.resolve(speed)
    }

    @ReactMethod
    fun prepareFromMediaId(mediaId: String) {
        val nowPlaying = musicServiceConnection.nowPlaying.value
        val transportControls = musicServiceConnection.transportControls
        val playbackState = musicServiceConnection.playbackState.value

        // Counts as prepared only while buffering, playing or paused; no state at all counts as
        // not prepared.
        val isPrepared = playbackState?.let { it.state == PlaybackStateCompat.STATE_BUFFERING ||
                it.state == PlaybackStateCompat.STATE_PLAYING ||
                it.state == PlaybackStateCompat.STATE_PAUSED
        } ?: false

        // Prepares only when a different item is already loaded; when nothing is loaded, or the
        // same id is loaded, the call does nothing.
        if (isPrepared && mediaId != nowPlaying?.getString(METADATA_KEY_MEDIA_ID)) {
            transportControls.prepareFromMediaId(mediaId, null)
        }
    }

    @ReactMethod
    fun playFromMediaId(mediaId: String, playlistId: String?) {
        val nowPlaying = musicServiceConnection.nowPlaying.value
        val transportControls = musicServiceConnection.transportControls
        val playbackState = musicServiceConnection.playbackState.value

        val isPrepared = playbackState?.let { it.state == PlaybackStateCompat.STATE_BUFFERING ||
                it.state == PlaybackStateCompat.STATE_PLAYING ||
                it.state == PlaybackStateCompat.STATE_PAUSED
            } ?: false

        // Selecting the item that is already loaded toggles playback; any other case starts the
        // requested item from scratch.
        if (isPrepared && mediaId == nowPlaying?.getString(METADATA_KEY_MEDIA_ID)) {
            // The state is read again here, so a null state leads to the no-op branch below.
            val pbState = musicServiceConnection.playbackState.value

            when {
                pbState == null -> {
                    // Do nothing when there is no state
                }
                // Playing or buffering pauses, so a second tap on the current item acts as a
                // pause.
                pbState.state == PlaybackStateCompat.STATE_PLAYING ||
                        pbState.state == PlaybackStateCompat.STATE_BUFFERING -> transportControls.pause()
                // Play is enabled when ACTION_PLAY is set, or ACTION_PLAY_PAUSE while paused
                (pbState.actions and PlaybackStateCompat.ACTION_PLAY) != 0L ||
                        ((pbState.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE) != 0L &&
                                pbState.state == PlaybackStateCompat.STATE_PAUSED) -> transportControls.play()
                else -> {
                    // Reached when the current state exposes neither play action, so the tap has
                    // no effect apart from this warning.
                    Log.w(
                        "Trackplayer",
                        "Playable item clicked but neither play nor pause are enabled! (mediaId=$mediaId)"
                    )
                }
            }
        } else {
            // The playlist id travels in the extras under the album metadata key; without one an
            // empty bundle is sent.
            val bundle = Bundle()
            if (playlistId != null) {
                bundle.putString(METADATA_KEY_ALBUM, playlistId)
            }
            transportControls.playFromMediaId(mediaId, bundle)
        }
    }

    @ReactMethod
    fun getPlayedTracks(callback: Promise) {
        // Resolves with the toString form of whatever getPlayedTracks returns, not a structured
        // value.
        callback.resolve(playedStateManager.getPlayedTracks().toString())
    }

    /**
     * JavaScript looks this module up under this exact name, so changing it breaks the JavaScript
     * side.
     */
    override fun getName(): String {
        return "MusicServiceModule"
    }
}
