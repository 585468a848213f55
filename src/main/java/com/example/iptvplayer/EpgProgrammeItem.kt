/*
 * Renders one row of a programme guide list, used as a composable function called with a
 * LazyItemScope and an index into one day's programme list. It greys out programmes that have
 * ended and shows a reservation button that is disabled for them. The button's click is handled by
 * a WatchReservationToggle built from the reserved state read during this composition.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date

class EpgProgrammeItem(private val programmes: List<Programme>, private val now: Long, private val viewModel: MainViewModel, private val timeFormat: SimpleDateFormat, private val channel: Channel) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must be within programmes; the caller supplies it from an items count equal to
        // programmes.size.
        val programme = programmes[index]
        // Programmes that have already ended are greyed out and cannot be reserved
        val isPast = programme.stop < now
        val textColor = if (isPast) Color.Gray else LocalContentColor.current
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1.0f).padding(vertical = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Date treats start and stop as epoch milliseconds; with an HH:mm pattern this
                // gives, for example, "20:00 - 21:00".
                val timeStr = timeFormat.format(Date(programme.start)) + " - " + timeFormat.format(Date(programme.stop))
                Text(text = timeStr, fontSize = 12.sp, color = textColor)
                Text(text = programme.title, fontWeight = FontWeight.Bold, color = textColor)
                if (programme.description != null) {
                    Text(text = programme.description, fontSize = 12.sp, color = textColor)
                }
            }
            // The reserved state is read here and passed by value to the toggle and the icon.
            val isBooked = viewModel.isProgrammeReserved(programme)
            IconButton(onClick = WatchReservationToggle(isBooked, viewModel, channel, programme), enabled = !isPast) {
                ReservationIcon(isBooked, isPast)
            }
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
    }
}
