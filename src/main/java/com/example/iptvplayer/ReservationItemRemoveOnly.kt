/*
 * Renders the reservation at a list index, with a remove callback bound to that reservation and no
 * other options set.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ReservationItemRemoveOnly(
    private val items: List<WatchReservation>,
    private val viewModel: MainViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside the list throws `IndexOutOfBoundsException`.
        val reservation = items[index]
        ReservationItem(reservation, RemoveReservationAction(viewModel, reservation))
    }
}
