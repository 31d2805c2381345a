package com.selbetra.mediafin.media

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

/**
 * Placeholder state before any playback state arrives: STATE_NONE at position 0 and speed 0.
 */
val EMPTY_PLAYBACK_STATE: PlaybackStateCompat = PlaybackStateCompat.Builder()
        .setState(PlaybackStateCompat.STATE_NONE, 0, 0f)
        .build()

val NOTHING_PLAYING: MediaMetadataCompat = MediaMetadataCompat.Builder()
        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "")
        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0L)
        .build()

/**
 * Reports the given message under the generic unknown-error code, with position and speed at zero.
 */
fun createErrorPlayBackState(errorMessage: String): PlaybackStateCompat {
    return PlaybackStateCompat.Builder()
        .setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, errorMessage)
        .setState(PlaybackStateCompat.STATE_ERROR, 0, 0f)
        .build()
}
