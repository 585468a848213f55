/*
 * Acts as a click handler held as a function object. When invoked, it looks up the reservation's
 * channel, installs a copy of the full channel list as the current list, selects the channel and
 * navigates to the player route.
 */
package com.example.iptvplayer

import androidx.navigation.NavController

/**
 * Opens the player on the reserved channel, matched by URL in the full channel list. Does nothing
 * when the channel is no longer in the playlist.
 */
internal class ReservationClickAction(
    private val reservation: WatchReservation,
    private val viewModel: MainViewModel,
    private val navController: NavController
) : () -> Unit {
    override fun invoke() {
        val channel = viewModel.channels.find { it.url == reservation.channelUrl } ?: return
        // The list is set before selectedChannel and before navigation, so the player opens with
        // the whole playlist as its context. toList stores a separate copy.
        viewModel.currentChannelList = viewModel.channels.toList()
        viewModel.selectedChannel = channel
        navController.navigate("player")
    }
}
