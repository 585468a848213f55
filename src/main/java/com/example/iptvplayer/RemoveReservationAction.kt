/*
 * Binds one reservation to a no-argument callback that asks the view model to remove it.
 */
package com.example.iptvplayer

/**
 * Binds one reservation to a no-argument callback that asks the view model to remove it.
 */
internal class RemoveReservationAction(
    private val viewModel: MainViewModel,
    private val reservation: WatchReservation
) : () -> Unit {
    /**
     * Each call asks the view model to remove the same reservation.
     */
    override fun invoke() {
        viewModel.removeWatchReservation(reservation)
    }
}
