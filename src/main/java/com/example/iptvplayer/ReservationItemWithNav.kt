/*
 * Renders the reservation at a list index with a remove callback. The whole item is also made
 * clickable, and a click runs a `ReservationClickAction` built from the reservation, the view
 * model and the navigation controller.
 */
package com.example.iptvplayer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

internal class ReservationItemWithNav(
    private val items: List<WatchReservation>,
    private val viewModel: MainViewModel,
    private val navController: NavController
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside the list throws `IndexOutOfBoundsException`.
        val reservation = items[index]
        ReservationItem(
            reservation,
            RemoveReservationAction(viewModel, reservation),
            Modifier.clickable(onClick = ReservationClickAction(reservation, viewModel, navController))
        )
    }
}
