/*
 * Keeps a single ExoPlayer that callers share and that is built on first use. getPlayer creates it
 * with an OkHttp-backed data source and a retry policy taken from preferences. releasePlayer frees
 * it so that the next getPlayer builds a new one. Retry settings are read only at build time, so a
 * change applies after a release.
 */
package com.example.iptvplayer

import android.content.Context
import androidx.media3.common.C
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy

object ExoPlayerHelper {
    private var exoPlayer: ExoPlayer? = null

    fun getPlayer(context: Context): ExoPlayer {
        if (exoPlayer == null) {
            val prefs = AppPreferences(context)

            val retryCount = prefs.getRetryCount()

            // A stored value of 21 stands for unlimited retries
            val actualRetryCount = if (retryCount == 21) Int.MAX_VALUE else retryCount

            val httpDataSourceFactory = OkHttpDataSource.Factory(NetworkClient.okHttpClient)
            // The count is the minimum number of retries per loadable before a load error is
            // reported.
            val loadErrorHandlingPolicy = DefaultLoadErrorHandlingPolicy(actualRetryCount)

            val mediaSourceFactory = DefaultMediaSourceFactory(context)
                .setDataSourceFactory(httpDataSourceFactory)
                .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)

            exoPlayer = ExoPlayer.Builder(context)
                .setMediaSourceFactory(mediaSourceFactory)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build()
        }
        return exoPlayer!!
    }

    fun releasePlayer() {
        exoPlayer?.release()
        // Clearing the field makes the next getPlayer build a new player instead of returning the
        // released one.
        exoPlayer = null
    }
}
