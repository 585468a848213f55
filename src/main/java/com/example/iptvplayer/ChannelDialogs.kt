package com.example.iptvplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Menu shown on a long press of a channel row. Each choice runs its callback, then closes the menu.
 */
@Composable
fun LongClickMenuDialog(
    onDismiss: () -> Unit,
    onEpg: () -> Unit,
    onSource: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("채널 메뉴") },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                TextButton(
                    onClick = {
                        onEpg()
                        onDismiss()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("EPG 보기", modifier = Modifier.fillMaxWidth())
                }
                TextButton(
                    onClick = {
                        onSource()
                        onDismiss()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("EPG 소스 선택", modifier = Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("닫기") }
        }
    )
}

/**
 * Full programme guide of one channel, one section per local day.
 */
@Composable
fun EpgDetailDialog(
    channel: Channel,
    programmes: List<Programme>,
    viewModel: MainViewModel,
    onDismiss: () -> Unit
) {
    val dateFormat = remember { SimpleDateFormat("MM월 dd일 (E)", Locale.KOREA) }
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.KOREA) }
    // Keyed by the local midnight of each programme's start
    val groupedProgrammes = remember(programmes) {
        programmes.sortedBy { it.start }.groupBy { localMidnight(it.start) }
    }
    val listState = rememberLazyListState()
    val now = System.currentTimeMillis()

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface
        ) {
            Column {
                // Weighted so a long guide scrolls and leaves room for the close button
                Column(modifier = Modifier.weight(1f, fill = false)) {
                    EpgDetailContent(channel, listState, groupedProgrammes, dateFormat, now, viewModel, timeFormat)(this)
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.End
                ) {
                    TextButton(onClick = onDismiss) { Text("닫기") }
                }
            }
        }
    }
}

// Start of the local day containing the given time
private fun localMidnight(millis: Long): Long {
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = millis
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.timeInMillis
}

/**
 * Picks the EPG source of one channel: automatic (null) or one of the three EPG URLs.
 * A choice is saved at once and closes the dialog.
 */
@Composable
fun EpgSourceSelectDialog(
    channel: Channel,
    viewModel: MainViewModel,
    onDismiss: () -> Unit
) {
    val current = viewModel.epgChannelMappings[channel.id]
    // null first for automatic, then the three source slots
    val options: List<Int?> = listOf(null) + viewModel.epgUrls.indices.toList()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("EPG 소스 선택") },
        text = {
            Column(modifier = Modifier.selectableGroup()) {
                Text(
                    text = channel.name,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
                options.forEach { index ->
                    val selected = current == index
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = selected,
                                onClick = {
                                    viewModel.setEpgSourceForChannel(channel.id, index)
                                    onDismiss()
                                },
                                role = Role.RadioButton
                            )
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The row handles the click
                        RadioButton(selected = selected, onClick = null)
                        Spacer(Modifier.width(8.dp))
                        Column {
                            if (index == null) {
                                Text("자동")
                            } else {
                                Text("EPG ${index + 1}")
                                val url = viewModel.epgUrls[index]
                                Text(
                                    text = url.ifBlank { "(미설정)" },
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("닫기") }
        }
    )
}
