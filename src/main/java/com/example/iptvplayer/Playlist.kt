/*
 * Each playlist gets a random UUID as its ID unless one is given.
 */
package com.example.iptvplayer

import java.util.UUID

data class Playlist(
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    var m3uUrl: String
)
