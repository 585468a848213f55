/*
 * Click handler that cancels the matching reservation when isReserved is true, or otherwise adds
 * one for the channel and programme.
 */
package com.example.iptvplayer

class WatchReservationToggle(
    private val isReserved: Boolean,
    private val viewModel: MainViewModel,
    private val channel: Channel,
    private val programme: Programme
) : () -> Unit {
    override fun invoke() {
        if (isReserved) {
            // Matches on title and start time; if none match, nothing is removed.
            viewModel.watchReservations.firstOrNull {
                it.programmeTitle == programme.title && it.startTime == programme.start
            }?.let(viewModel::removeWatchReservation)
        } else {
            viewModel.addWatchReservation(channel, programme)
        }
    }
}
