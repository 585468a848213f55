/*
 * Holds a stream URI plus an optional DRM scheme, license URI and key-request property map.
 */
package com.example.iptvplayer

data class StreamInfo(
    val uri: String,
    val drm_scheme: String?,
    val drm_license_uri: String?,
    val drm_key_request_properties: Map<String, String>?
)
