package com.selbetra.mediafin.modules.musicServiceModule

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import com.facebook.react.bridge.Promise
import com.selbetra.mediafin.media.MusicService

/**
 * Receives the GET_DURATION answer (ms) and resolves the promise with the duration in seconds.
 */
class DurationCallback(private val promise: Promise) : ResultReceiver(Handler(Looper.getMainLooper())) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        promise.resolve((resultData?.getLong(MusicService.DURATION_KEY) ?: 0L) / 1000.0)
    }
}
