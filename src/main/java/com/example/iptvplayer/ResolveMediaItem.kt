/*
 * Builds the Media3 item for a channel. URLs containing /api/ are fetched as JSON stream info that
 * supplies the real URI and optional DRM, and any failure falls back to the channel URL with no
 * DRM. Other channels take their DRM settings straight from the channel fields. The media ID is
 * the original channel URL in every path except the fallback, which sets none.
 */
package com.example.iptvplayer

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import com.google.gson.Gson
import java.io.IOException
import okhttp3.Request

@UnstableApi
    internal suspend fun resolveMediaItem(channel: Channel, initialMetadata: MediaMetadata): MediaItem {
        var finalUri = channel.url
        var drmConfig: MediaItem.DrmConfiguration? = null

        if (finalUri.contains("/api/")) {
            try {
                // Use the shared OkHttpClient from NetworkClient
                val client = NetworkClient.okHttpClient
                val request = Request.Builder().url(finalUri).build()
                
                // execute() is a blocking call; use closes the response on every path, including
                // the throws below.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code $response")
                    
                    // A null body via !! or a parse error lands in the catch below and triggers
                    // the fallback.
                    val body = response.body!!.string()
                    // Verify it's a JSON response before parsing
                    if (!body.trim().startsWith("{")) throw IOException("Invalid JSON")
                    val streamInfo = Gson().fromJson(body, StreamInfo::class.java)
                    finalUri = streamInfo.uri
                    
                    // DRM is configured only when both the scheme and the license URI are
                    // non-blank; otherwise the stream plays without DRM.
                    if (!streamInfo.drm_scheme.isNullOrBlank() && !streamInfo.drm_license_uri.isNullOrBlank()) {
                        // The Widevine system ID string is mapped to the name Util.getDrmUuid
                        // accepts, other schemes pass through unchanged, and an unrecognized one
                        // yields null, leaving the item without DRM.
                        val scheme = if (streamInfo.drm_scheme == "com.widevine.alpha") "widevine" else streamInfo.drm_scheme
                        val drmUuid = Util.getDrmUuid(scheme)
                        if (drmUuid != null) {
                            drmConfig = MediaItem.DrmConfiguration.Builder(drmUuid)
                                .setLicenseUri(streamInfo.drm_license_uri)
                                .setLicenseRequestHeaders(streamInfo.drm_key_request_properties ?: emptyMap())
                                .build()
                        }
                    }
                }
            } catch (e: Exception) {
                // Fallback to original URL on any error (invalid response, timeout, etc.)
                return MediaItem.Builder()
                    .setUri(channel.url)
                    .setMediaMetadata(initialMetadata)
                    .build()
            }
        } else if (!channel.drmScheme.isNullOrBlank() && !channel.drmLicenseUrl.isNullOrBlank()) {
            // Same mapping as above; the !! is backed by the isNullOrBlank check.
            val scheme = if (channel.drmScheme == "com.widevine.alpha") "widevine" else channel.drmScheme!!
            val drmUuid = Util.getDrmUuid(scheme)
            if (drmUuid != null) {
                drmConfig = MediaItem.DrmConfiguration.Builder(drmUuid)
                    .setLicenseUri(channel.drmLicenseUrl)
                    .setLicenseRequestHeaders(channel.drmHeaders ?: emptyMap())
                    .build()
            }
        }

        return MediaItem.Builder()
            .setMediaId(channel.url)
            .setUri(finalUri)
            .also { if (drmConfig != null) it.setDrmConfiguration(drmConfig!!) }
            .setMediaMetadata(initialMetadata)
            .build()
    }
