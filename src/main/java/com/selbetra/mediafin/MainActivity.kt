package com.selbetra.mediafin

import com.facebook.react.ReactActivity

/** The app's start on a device: React Native's screen, which also takes the widgets' deep links. */
class MainActivity : ReactActivity() {
    override fun getMainComponentName() = "mediafin"
}
