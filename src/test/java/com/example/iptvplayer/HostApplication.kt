package com.example.iptvplayer

import android.app.Application
import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer

/**
 * Robolectric, the app's host here, starts no content providers from the manifest; this runs
 * what the manifest's androidx.startup provider runs on a device: WorkManager's initializer.
 */
class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppInitializer.getInstance(this).initializeComponent(WorkManagerInitializer::class.java)
    }
}
