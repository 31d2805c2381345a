/*
 * Registers one native module, a MusicServiceModule built on the given React context, and no view
 * managers.
 */
package com.selbetra.mediafin.modules.musicServiceModule

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers [MusicServiceModule] with React Native.
 */
class MusicServicePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(MusicServiceModule(reactContext))

    /**
     * No custom views are exposed, so React Native gets an empty list.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
