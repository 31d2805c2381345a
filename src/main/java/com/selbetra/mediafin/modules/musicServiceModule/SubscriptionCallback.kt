package com.selbetra.mediafin.modules.musicServiceModule

import android.support.v4.media.MediaBrowserCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Emits each loaded child list to JS as `children-loaded`: a JSON object with the `parentId` and
 * the `children` as the module's mediaToJson strings.
 */
class SubscriptionCallback(
    private val reactContext: ReactApplicationContext,
    private val module: MusicServiceModule
) : MediaBrowserCompat.SubscriptionCallback() {
    override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("children-loaded", module.gson.toJson(mapOf("parentId" to parentId, "children" to module.mediaToJson(children))))
    }
}
