/*
 * Renders the reservation at a list index with its remove button shown; the button's callback
 * removes that reservation through the view model.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ReservationItemRemoveShown(
    private val items: List<WatchReservation>,
    private val viewModel: MainViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside the list throws `IndexOutOfBoundsException`.
        val reservation = items[index]
        ReservationItem(
            reservation,
            RemoveReservationAction2(viewModel, reservation),
            showRemoveButton = true
        )
    }
}
