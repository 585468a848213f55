/*
 * Holds a single OkHttp client, built on first use, with fixed timeouts, automatic redirects and
 * retry on connection failure.
 */
package com.example.iptvplayer

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * One shared client, so EPG downloads, stream resolving and playback reuse the same connection
 * pool.
 */
object NetworkClient {
    /**
     * lazy is synchronized by default, so callers racing on first use still share one instance.
     */
    val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            // Per-read timeout; there is no call timeout, because streams and large EPG files can
            // take long in total.
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .build()
    }
}
