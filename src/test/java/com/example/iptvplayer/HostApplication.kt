/*
 * Test Application that sets up a WorkManager before any test code runs, and drains the main
 * looper when Robolectric tears the application down.
 */
package com.example.iptvplayer

import android.app.Application
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric, the app's host here, starts no content providers from the manifest, so the
 * androidx.startup provider that initialises WorkManager on a device never runs. This test
 * application gives each test's application a WorkManager of its own instead.
 */
class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // SynchronousExecutor runs WorkManager's internal tasks on the calling thread, so enqueued
        // or cancelled work shows its new state right away.
        WorkManagerTestInitHelper.initializeTestWorkManager(this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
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
