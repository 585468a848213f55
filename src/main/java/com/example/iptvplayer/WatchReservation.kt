package com.example.iptvplayer

import java.util.UUID

/**
 * Represents a channel watching reservation.
 * This class stores information about a scheduled channel viewing.
 */
data class WatchReservation(
    val id: String = UUID.randomUUID().toString(),
    val channelName: String,
    val channelUrl: String,
    val programmeTitle: String,
    val startTime: Long, 
    val stopTime: Long
)
