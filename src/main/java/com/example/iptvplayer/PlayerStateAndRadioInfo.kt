/*
 * Provides small helpers that the player screen uses to read and write its Compose state holders,
 * plus two radio-mode composables. The getters and setters only unwrap or assign value, longValue
 * or intValue, so a composable reading through them is still tracked as reading that state.
 * resetHideTimer stamps the interaction time and shows the controls in one call.
 * RadioProgrammeInfo and RadioBackgroundStatus render the current programme and the
 * background-playback flag. programmeAt picks the programme covering a given time from a channel's
 * EPG.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.MusicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController
import java.text.SimpleDateFormat
import java.util.Date

fun readMediaController(state: MutableState<MediaController?>) = state.value

fun readPlayingFlag(state: State<Boolean>) = state.value

fun isFullscreen(state: MutableState<Boolean>) = state.value

fun setFullscreen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun isRadioStream(state: MutableState<Boolean>) = state.value

fun setScreenLocked(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun setLockIconVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun setControlsVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun setShowChannelListOverlay(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun currentTime(state: MutableLongState) = state.longValue

fun videoHeight(state: MutableIntState) = state.intValue

// Records the moment of the last interaction and shows the controls again.
fun resetHideTimer(lastInteraction: MutableLongState, controlsVisible: MutableState<Boolean>) {
    // The timestamp comes from System.currentTimeMillis, so any elapsed-time check against
    // lastInteraction has to use the same clock.
    lastInteraction.longValue = System.currentTimeMillis()
    controlsVisible.value = true
}

/**
 * Emits bare Text children with no container of its own, so the caller's layout decides how they
 * stack and align.
 */
@Composable
internal fun RadioProgrammeInfo(programme: Programme?, format: SimpleDateFormat) {
    // A null programme shows the placeholder line in place of the time range and title.
    if (programme != null) {
        // start and stop go into Date, so they are epoch milliseconds, rendered in the pattern and
        // zone the caller's format holds.
        Text(text = "${format.format(Date(programme.start))} ~ ${format.format(Date(programme.stop))}", color = Color.LightGray, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        // The title goes below the time range after a 4dp gap, centred in titleLarge.
        Text(text = programme.title, color = Color.White, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
    } else {
        Text(text = "현재 방송 정보 없음", color = Color.Gray, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Draws a pill badge for background playback: a green note icon and label when it is enabled, a
 * grey muted icon and label otherwise.
 */
@Composable
internal fun RadioBackgroundStatus(model: MainViewModel) {
    // Label, colour and icon all read the same flag, so they always agree.
    val status = if (model.backgroundPlaybackEnabled) "백그라운드 재생 ON" else "백그라운드 재생 OFF"
    val statusColor = if (model.backgroundPlaybackEnabled) Color.Green.copy(alpha = 0.8f) else Color.Gray
    val icon = if (model.backgroundPlaybackEnabled) Icons.Default.MusicNote else Icons.Default.MusicOff
    // RoundedCornerShape(50) is a percentage, giving pill ends at any row size.
    Row(Modifier.background(Color.Black.copy(alpha = 0.3f), RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The content description stays the same in both states, so the on/off state is carried by
        // the text beside the icon.
        Icon(icon, contentDescription = "백그라운드 재생 상태", modifier = Modifier.size(18.dp), tint = statusColor)
        Spacer(Modifier.width(8.dp))
        Text(status, color = statusColor, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Picks the first programme whose window holds the current time, with start inclusive and stop
 * exclusive, so when one programme ends exactly as the next begins only the next matches. Gives
 * null when the channel is null, no listing exists, or nothing covers the time.
 */
private fun programmeAt(channel: Channel?, viewModel: MainViewModel, currentTime: MutableLongState): Programme? = channel?.let { viewModel.getEpgForChannel(it) }?.firstOrNull { it.start <= currentTime.longValue && it.stop > currentTime.longValue }

/**
 * These unwrap the drag-gesture state holders the same way the public getters above unwrap theirs.
 */
private fun readDragDirection(state: MutableState<DragDirection>) = state.value

private fun readDragOffset(state: MutableFloatState) = state.floatValue
