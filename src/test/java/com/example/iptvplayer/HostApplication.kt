package com.example.iptvplayer

import android.app.Application
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric, the app's host here, starts no content providers from the manifest; this runs
 * what the manifest's androidx.startup provider runs on a device: WorkManager's initializer.
 */
class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppInitializer.getInstance(this).initializeComponent(WorkManagerInitializer::class.java)
    }

    /**
     * Robolectric calls this at the end of each test and then empties the main looper. Compose
     * applies snapshot writes made outside composition through one message it posts there, and
     * posts no other until that one has run; dropped, no later test of the run would get idle.
     */
    override fun onTerminate() {
        shadowOf(Looper.getMainLooper()).idle()
        super.onTerminate()
    }
}
