/*
 * Marks media IDs as played in their own preference file, storing for each an expiry 30 days ahead
 * as epoch seconds in a string. getPlayedTracks returns every key whatever its expiry, so expired
 * IDs stay until cleanPlayedTracks removes them.
 */
package com.selbetra.mediafin.managers

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDateTime
import java.time.ZoneOffset

class PlayedStateManager(val context: Context) {
    private val sharedPreference: SharedPreferences =
        context.getSharedPreferences("com.selbetra.mediafin.media.listened", Context.MODE_PRIVATE)

    fun addPlayedTrack(mediaId: String) {
        val expire = LocalDateTime.now().plusDays(30).toEpochSecond(ZoneOffset.UTC)
        sharedPreference.edit().putString(mediaId, expire.toString()).apply()
    }

    fun getPlayedTracks(): List<String> {
        return sharedPreference.all.map { (key) -> key }
    }

    fun cleanPlayedTracks() {
        sharedPreference.all.forEach { (key, value) ->
            if ((value as String).toLong() < LocalDateTime.now().toEpochSecond(ZoneOffset.UTC)) {
                sharedPreference.edit().remove(key).apply()
            }
        }
    }
}
