package com.selbetra.mediafin.media

/**
 * Custom actions the music service answers; the action string is the constant's name.
 */
enum class MusicEvent {
    REFRESH,
    MORNING_PODCAST_DATA
}
