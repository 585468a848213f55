/*
 * Draws a bell for watch-reservation state, active when reserved and empty otherwise, with the
 * tint chosen by time first and then by state.
 */
package com.example.iptvplayer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun ReservationIcon(isReserved: Boolean, isPast: Boolean) {
    Icon(
        imageVector = if (isReserved) Icons.Filled.NotificationsActive else Icons.Filled.NotificationsNone,
        contentDescription = "시청 예약",
        tint = when {
            // Past takes priority over reserved: the bell turns invisible but keeps its layout
            // space.
            isPast -> Color.Transparent
            isReserved -> MaterialTheme.colorScheme.primary
            else -> Color.Gray
        }
    )
}
