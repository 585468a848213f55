/*
 * Shows one guide programme in a dialog. The composable works out from the clock whether the
 * programme is airing, past or upcoming, then hands that state with formatters and navigation to a
 * private class that renders the Card body. The body lists the title, channel, time range and
 * optional description, then one action. While airing, that action selects the channel and opens
 * "player". Otherwise it toggles a reservation through the view model. Every action also dismisses
 * the dialog.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows the programme's details with a watch button while it airs, otherwise a reserve toggle.
 */
@Composable
fun ProgrammeDetailDialog(
    programme: Programme,
    channel: Channel,
    viewModel: MainViewModel,
    navController: NavController,
    onDismiss: () -> Unit
) {
    // Remembered so the formatters survive recompositions. The (E) weekday name follows
    // Locale.KOREA.
    val dateFormat = remember { SimpleDateFormat("yyyy.MM.dd (E)", Locale.KOREA) }
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.KOREA) }
    // Read once per composition, like the guide rows.
    val now = System.currentTimeMillis()
    // Start is inclusive and stop is exclusive. With start=1000 and stop=2000, now=2000 gives
    // isAiringNow false and isPast true, so each instant falls in exactly one of airing, past or
    // upcoming.
    val isAiringNow = programme.start <= now && now < programme.stop
    val isPast = programme.stop <= now

    Dialog(onDismissRequest = onDismiss) {
        Card {
            // Constructs the content object and invokes it at once with the Card's ColumnScope.
            ProgrammeDetailDialogContent(
                programme,
                channel,
                dateFormat,
                timeFormat,
                isAiringNow,
                viewModel,
                isPast,
                navController,
                onDismiss
            )(this)
        }
    }
}

/**
 * A class implementing a composable function type, holding the values computed by the dialog so
 * that invoke can read them as fields.
 */
private class ProgrammeDetailDialogContent(
    private val programme: Programme,
    private val channel: Channel,
    private val dateFormat: SimpleDateFormat,
    private val timeFormat: SimpleDateFormat,
    private val isAiringNow: Boolean,
    private val viewModel: MainViewModel,
    private val isPast: Boolean,
    private val navController: NavController,
    private val onDismiss: () -> Unit,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = programme.title, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            Text(text = channel.name, color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(4.dp))
            // Only the start time carries a date, so a programme that runs past midnight shows
            // just its start day.
            Text(
                text = dateFormat.format(Date(programme.start)) + " " + timeFormat.format(Date(programme.start)) + " - " + timeFormat.format(Date(programme.stop)),
                style = MaterialTheme.typography.bodyMedium
            )
            // The spacer sits inside the check, so a missing description leaves no extra gap.
            if (programme.description != null) {
                Spacer(Modifier.height(12.dp))
                Text(text = programme.description, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(16.dp))

            if (isAiringNow) {
                // Selection state is written before navigate, and the dialog is dismissed last.
                Button(onClick = {
                    viewModel.currentChannelList = emptyList()
                    viewModel.selectedChannel = channel
                    navController.navigate("player")
                    onDismiss()
                }, modifier = Modifier.fillMaxWidth()) {
                    ProgrammeDetailOnNowLabel()
                }
            } else {
                // Read during composition, so the click below acts on this captured value.
                val isReserved = viewModel.isProgrammeReserved(programme)
                Button(
                    onClick = {
                        if (isReserved) {
                            // Reservations are matched by title and start time. If none match,
                            // nothing is removed, but the dialog still closes.
                            val reservation = viewModel.watchReservations.find { it.programmeTitle == programme.title && it.startTime == programme.start }
                            if (reservation != null) viewModel.removeWatchReservation(reservation)
                        } else {
                            viewModel.addWatchReservation(channel, programme)
                        }
                        onDismiss()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isPast
                ) {
                    ProgrammeDetailDialogButtonContent(isReserved = isReserved)
                }
            }
        }
    }
}
