/*
 * Background work that asks the music service to refresh through a browser custom action, and
 * retries whenever the shared connection is not yet up. timeUntilNextJob gives the delay until the
 * next 7:00 local time, for scheduling.
 */
package com.selbetra.mediafin.media

import android.content.ComponentName
import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import java.util.Calendar

 class MusicServiceWorker(val context: Context, workerParameters: WorkerParameters) : CoroutineWorker(context, workerParameters) {

    override suspend fun doWork(): Result {
        val musicConnection = MusicServiceConnection.getInstance(context, ComponentName(context, MusicService::class.java))
        // A freshly created connection starts at false and flips only after the bind completes, so
        // a first run usually retries.
        if (musicConnection.isConnected.value == true) {
            musicConnection.mediaBrowser.sendCustomAction(MusicEvent.REFRESH.toString(), null, null)
        } else {
            return Result.retry()
        }
        return Result.success()
    }

    companion object {
        /**
         * @return time until next job is scheduled in millis
         * Service music should be updated everyday at 7:00 a.m.
         */
        val timeUntilNextJob: Long
            get() {
                val currentDate: Calendar = Calendar.getInstance()
                val date: Calendar = Calendar.getInstance()
                date[Calendar.HOUR_OF_DAY] = 7
                date[Calendar.MINUTE] = 0
                date[Calendar.SECOND] = 0
                // For example, at 9:30 today's 7:00 has passed, so 24 hours are added and the
                // delay is 21.5 hours; at 6:00 the delay is 1 hour.
                if (date.before(currentDate)) {
                    date.add(Calendar.HOUR_OF_DAY, 24)
                }
                return date.timeInMillis - currentDate.timeInMillis
            }
    }
}
