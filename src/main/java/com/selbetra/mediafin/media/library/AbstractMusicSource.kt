package com.selbetra.mediafin.media.library

import android.support.v4.media.MediaMetadataCompat

const val STATE_INITIALIZING = 1
const val STATE_INITIALIZED = 2
const val STATE_ERROR = 3

/**
 * A catalog of tracks that loads (and reloads) itself; [state] tells how the last load went.
 */
abstract class AbstractMusicSource : Iterable<MediaMetadataCompat> {
    var state: Int = STATE_INITIALIZING

    abstract suspend fun load()

    abstract suspend fun refresh()
}
