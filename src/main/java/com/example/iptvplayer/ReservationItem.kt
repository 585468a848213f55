/*
 * Draws cards for watch reservations. ReservationItem shows a reservation's channel, title and
 * time span, with an optional delete button that calls the caller's onRemove. WatchReservationItem
 * chooses between ReservationItemWithNav and ReservationItemRemoveOnly depending on whether a
 * NavController is given. Either way it wraps the single reservation in a one-element list and
 * invokes the returned item content at index 0 with the current LazyItemScope.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One reservation card: channel, programme and its time span.
 */
@Composable
fun ReservationItem(
    reservation: WatchReservation,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
    showRemoveButton: Boolean = true
) {
    // Both formats are remembered, so each card builds them once, and Locale.KOREA fixes the
    // weekday names. The span prints as "MM.dd (E) HH:mm ~ HH:mm" and the stop carries no date, so
    // a span crossing midnight shows only its end time. Both formats use the device's default time
    // zone.
    val startFormat = remember { SimpleDateFormat("MM.dd (E) HH:mm", Locale.KOREA) }
    val stopFormat = remember { SimpleDateFormat("HH:mm", Locale.KOREA) }

    Card(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text all the width the delete button does not take.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = reservation.channelName,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(2.dp))
                // Long programme titles wrap to at most two lines before ellipsizing, while the
                // channel name stays on one.
                Text(
                    text = reservation.programmeTitle,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = startFormat.format(Date(reservation.startTime)) + " ~ " + stopFormat.format(Date(reservation.stopTime)),
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )
            }
            // With showRemoveButton false, no button is drawn and the text column takes the full
            // row width.
            if (showRemoveButton) {
                IconButton(onClick = onRemove) {
                    Icon(Icons.Default.Delete, contentDescription = "예약 삭제")
                }
            }
        }
    }
}

/**
 * A reservation row in the reservation list. With a navController the card also opens the player.
 */
@Composable
fun LazyItemScope.WatchReservationItem(
    reservation: WatchReservation,
    viewModel: MainViewModel,
    navController: NavController? = null
) {
    // navController only chooses the variant. Both variants get the same viewModel and render this
    // one reservation.
    if (navController != null) {
        ReservationItemWithNav(listOf(reservation), viewModel, navController)(this, 0)
    } else {
        ReservationItemRemoveOnly(listOf(reservation), viewModel)(this, 0)
    }
}
