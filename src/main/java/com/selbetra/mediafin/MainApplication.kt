/*
 * Application entry that wires React Native, Firebase and WorkManager. The host serves the JS from
 * the index module with the music service package registered. onCreate initialises Firebase before
 * anything logs to it and schedules a daily catalog worker, and WorkManager takes its
 * configuration from this class.
 */
package com.selbetra.mediafin

import android.app.Application
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage
import com.google.firebase.FirebaseApp
import com.selbetra.mediafin.media.MusicServiceWorker
import com.selbetra.mediafin.modules.musicServiceModule.MusicServicePackage
import java.util.concurrent.TimeUnit

class MainApplication : Application(), ReactApplication, Configuration.Provider {
    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport() = false

        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), MusicServicePackage())

        override fun getJSMainModuleName() = "index"
    }

    /**
     * With KEEP, a worker already enqueued under the same unique name stays as scheduled, so an
     * app restart never moves the daily cycle. The initial delay only counts when the work is
     * first enqueued.
     */
    override fun onCreate() {
        super.onCreate()
        // The Firebase app options are the google_* settings resources
        FirebaseApp.initializeApp(this)
        // The catalogs are refreshed every day at 7:00
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "MusicServiceWorker",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<MusicServiceWorker>(1, TimeUnit.DAYS)
                .setInitialDelay(MusicServiceWorker.timeUntilNextJob, TimeUnit.MILLISECONDS)
                .build()
        )
    }

    // No manifest initializer here: WorkManager starts on demand with this configuration
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
