package com.selbetra.mediafin

import android.app.Application
import com.google.firebase.FirebaseApp

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // The Firebase app options are the google_* settings resources
        FirebaseApp.initializeApp(this)
    }
}
