package com.selbetra.mediafin.modules.musicServiceModule

import com.facebook.react.bridge.Promise
import com.selbetra.mediafin.media.MusicServiceConnection
import kotlinx.coroutines.CoroutineScope

/**
 * The body of the module's init, run on the main thread: the module's observers follow the
 * connection's playback state and now-playing item, then the promise resolves.
 */
class InitCoroutine(
    private val connection: MusicServiceConnection,
    private val module: MusicServiceModule,
    private val promise: Promise
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        connection.playbackState.observeForever(module.playbackStateObserver)
        connection.nowPlaying.observeForever(module.nowPlayingObserver)
        promise.resolve(null)
    }
}
