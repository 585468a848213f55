/*
 * Shows the current date above the current time in a centred white column, refreshed every second.
 * A state holding epoch milliseconds is ticked by a coroutine loop tied to the composition. Each
 * change recomposes the clock, derives both strings again with remembered formatters and redraws
 * the two texts. The text styles are parameters but the colours are fixed white, so the clock
 * needs a dark backdrop behind it.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
fun ClockDisplay(
    modifier: Modifier = Modifier,
    dateStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    timeStyle: TextStyle = MaterialTheme.typography.headlineSmall
) {
    // Seeded with the current time so the first frame shows the time before any tick.
    var currentTime by remember { mutableLongStateOf(System.currentTimeMillis()) }
    
    // Refresh the shown time once per second
    LaunchedEffect(Unit) {
        while (true) {
            // The loop ends only when the effect is cancelled on leaving composition, and delay is
            // where that cancellation takes effect. Ticks can drift because each wait starts after
            // the previous update.
            delay(1000)
            currentTime = System.currentTimeMillis()
        }
    }

    // The formatters are created once for each time the clock enters composition. With
    // Locale.KOREA, the (E) part of the pattern prints the weekday name in Korean whatever the
    // device locale is.
    val dateFormat = remember { SimpleDateFormat("yyyy.MM.dd (E)", Locale.KOREA) }
    val timeFormat = remember { SimpleDateFormat("HH:mm:ss", Locale.KOREA) }

    // Reformatted only when currentTime changes, so about once per second.
    val dayStr = remember(currentTime) { dateFormat.format(Date(currentTime)) }
    val timeStr = remember(currentTime) { timeFormat.format(Date(currentTime)) }

    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The date is drawn at 80% opacity so the time below it reads as the main figure.
        Text(
            text = dayStr,
            color = Color.White.copy(alpha = 0.8f),
            style = dateStyle
        )
        // The explicit bold weight takes precedence over any weight set in timeStyle.
        Text(
            text = timeStr,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = timeStyle
        )
    }
}
