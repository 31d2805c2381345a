/*
 * Binds to a media browser service, builds a session controller once connected, and republishes
 * connection, playback and metadata changes as LiveData. Construction starts the connection right
 * away. onConnected then creates the controller and registers the controller callback, whose
 * events feed playbackState and nowPlaying. Every update uses postValue, so callbacks may arrive
 * on any thread. Callers reach one shared instance through getInstance.
 */
package com.selbetra.mediafin.media

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Serves as the initial playback state and replaces any null state that the controller reports.
 */
val EMPTY_PLAYBACK_STATE: PlaybackStateCompat = PlaybackStateCompat.Builder()
        .setState(PlaybackStateCompat.STATE_NONE, 0, 0f)
        .build()

/**
 * Placeholder metadata that stands for no current item, used at start and whenever metadata lacks
 * a media id.
 */
val NOTHING_PLAYING: MediaMetadataCompat = MediaMetadataCompat.Builder()
        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "")
        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0L)
        .build()

/**
 * Produces an error state with the generic unknown-error code, position 0 and speed 0.
 */
fun createErrorPlayBackState(errorMessage: String): PlaybackStateCompat {
    return PlaybackStateCompat.Builder()
        .setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, errorMessage)
        .setState(PlaybackStateCompat.STATE_ERROR, 0, 0f)
        .build()
}

/**
 * The app's connection to [MusicService]: connects a media browser at once and, once connected,
 * keeps [playbackState] and [nowPlaying] current from the session's controller.
 */
class MusicServiceConnection(context: Context, serviceComponent: ComponentName) {
    val isConnected = MutableLiveData(false)

    val playbackState = MutableLiveData(EMPTY_PLAYBACK_STATE)
    val nowPlaying = MutableLiveData(NOTHING_PLAYING)

    /**
     * Reads the lateinit controller, so calling this before onConnected throws
     * UninitializedPropertyAccessException.
     */
    val transportControls: MediaControllerCompat.TransportControls
        get() = mediaController.transportControls

    private val mediaBrowserConnectionCallback = MediaBrowserConnectionCallback(context)
    /**
     * The callback property is declared above this line so that it is initialized before being
     * passed to the browser, and connect() begins the asynchronous bind during construction.
     */
    val mediaBrowser = MediaBrowserCompat(context, serviceComponent, mediaBrowserConnectionCallback, null)
        .apply { connect() }
    private lateinit var mediaController: MediaControllerCompat

    fun subscribe(parentId: String, callback: MediaBrowserCompat.SubscriptionCallback) {
        mediaBrowser.subscribe(parentId, callback)
    }

    fun unsubscribe(parentId: String, callback: MediaBrowserCompat.SubscriptionCallback) {
        mediaBrowser.unsubscribe(parentId, callback)
    }

    /** Sends a session command; false (and nothing sent) while not connected. */
    fun sendCommand(command: String, parameters: Bundle?, resultReceiver: ResultReceiver): Boolean =
        if (mediaBrowser.isConnected) {
            mediaController.sendCommand(command, parameters, resultReceiver)
            true
        } else {
            false
        }

    private inner class MediaBrowserConnectionCallback(private val context: Context) :
        MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            // The controller is built from the session token, which the browser only offers once
            // it is connected.
            mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
                registerCallback(MediaControllerCallback())
            }
            // postValue applies the value later on the main thread, so observers see true only
            // after that dispatch.
            isConnected.postValue(true)
        }

        override fun onConnectionSuspended() {
            isConnected.postValue(false)
        }

        override fun onConnectionFailed() {
            isConnected.postValue(false)
        }
    }

    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            playbackState.postValue(state ?: EMPTY_PLAYBACK_STATE)
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            // A null metadata object and one without a media id are both mapped to
            // NOTHING_PLAYING.
            nowPlaying.postValue(
                if (metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == null) NOTHING_PLAYING else metadata
            )
        }

        override fun onSessionDestroyed() {
            // A destroyed session is handled like a suspension, which sets isConnected to false.
            mediaBrowserConnectionCallback.onConnectionSuspended()
        }
    }

    companion object {
        @Volatile
        private var instance: MusicServiceConnection? = null

        /** The media browser needs a looper: a caller on another thread (the worker) has it made on the main one. */
        fun getInstance(context: Context, serviceComponent: ComponentName) =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads from both creating a
                // connection. On the main thread, Main.immediate runs this block in place, while
                // other threads block until it finishes.
                instance ?: runBlocking(Dispatchers.Main.immediate) {
                    MusicServiceConnection(context, serviceComponent)
                }.also { instance = it }
            }
    }
}
