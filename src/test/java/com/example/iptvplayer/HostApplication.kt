package com.example.iptvplayer

import android.app.Application
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

/**
 * Robolectric, the app's host here, starts no content providers from the manifest, so the
 * androidx.startup provider that initialises WorkManager on a device never runs. This test
 * application gives each test's application a WorkManager of its own instead.
 */
class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        WorkManagerTestInitHelper.initializeTestWorkManager(this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }
}
