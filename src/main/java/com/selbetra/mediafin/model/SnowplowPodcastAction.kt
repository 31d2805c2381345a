/*
 * Lists player lifecycle actions, each paired with a lowercase event string.
 */
package com.selbetra.mediafin.model

enum class SnowplowPodcastAction(val event: String) {
    INIT("init"),
    PLAY("play"),
    PAUSE("pause"),
    SEEKED("seeked"),
    ENDED("ended"),
    DESTROY("destroy")
}
