package com.selbetra.mediafin.modules.musicServiceModule

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.selbetra.mediafin.media.MusicService

/**
 * Emits the MORNING_PODCAST_DATA answer to JS as `morning-podcast-data`: the morning clip as the
 * module's mediaToJson string, or null when there is none.
 */
class DataCallback(
    private val reactContext: ReactApplicationContext,
    private val module: MusicServiceModule
) : MediaBrowserCompat.CustomActionCallback() {
    override fun onResult(action: String, extras: Bundle?, resultData: Bundle?) {
        val clip = resultData?.getParcelable<MediaBrowserCompat.MediaItem>(MusicService.MORNING_PODCAST_KEY)
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("morning-podcast-data", clip?.let { module.mediaToJson(listOf(it)).first() })
    }
}
