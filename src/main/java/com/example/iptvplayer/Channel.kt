/*
 * Holds one playable channel entry, where every field except id, name and url may be null.
 */
package com.example.iptvplayer

data class Channel(
    val id: String,
    val name: String,
    val logo: String?,
    val url: String,
    val channelNumber: String?,
    val groupTitle: String?,
    val drmScheme: String?,
    val drmLicenseUrl: String?,
    val drmHeaders: Map<String, String>?
)
