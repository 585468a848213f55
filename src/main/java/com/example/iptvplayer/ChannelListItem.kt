/*
 * Renders one row of a channel list inside a lazy list. The row looks up the channel at the given
 * index and asks the view model for that channel's programme guide. It picks the guide entry
 * airing now and draws the channel number, the channel name, and that entry's start time and
 * title. A row is highlighted when its URL matches the current channel's URL, and tapping it
 * passes the channel to the selection callback. The caller supplies the time format used for start
 * times.
 */
package com.example.iptvplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date

class ChannelListItem(
    private val items: List<Channel>,
    private val viewModel: MainViewModel,
    private val currentChannel: Channel?,
    private val onChannelSelected: (Channel) -> Unit,
    private val timeFormat: SimpleDateFormat
) {
    @Composable
    fun LazyItemScope.Item(i: Int) {
        // The index must be below items.size; otherwise the list lookup throws.
        val channel = items[i]
        val epgForChannel = viewModel.getEpgForChannel(channel)
        // The clock is read once per composition, so the shown programme changes only when this
        // row recomposes, not when a programme ends.
        val currentTime = System.currentTimeMillis()
        // The check is half-open [start, stop): with start 1000, stop 2000 and now 2000, this
        // entry does not match, so the next programme starting at 2000 can. A null guide or no
        // match gives null and the fallback text.
        val currentProgram = epgForChannel?.firstOrNull {
            it.start <= currentTime && it.stop > currentTime
        }

        // Selection is matched by URL, not by object identity, so any channel sharing the current
        // URL is highlighted too.
        val isSelected = channel.url == currentChannel?.url

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(4.dp))
                .background(
                    if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.3f)
                    else Color.Transparent
                )
                .clickable {
                    // clickable comes before padding, so the whole padded, rounded area responds
                    // to taps.
                    onChannelSelected(channel)
                }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 채널 번호
            Text(
                text = channel.channelNumber ?: "",
                modifier = Modifier.width(40.dp),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            // 채널 정보
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = channel.name,
                    color = Color.White,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                Spacer(modifier = Modifier.height(4.dp))

                if (currentProgram != null) {
                    // Shown as "start~ title", for example "21:00~ News", using the caller's
                    // format pattern.
                    val startTime = timeFormat.format(Date(currentProgram.start))
                    Text(
                        text = "$startTime~ ${currentProgram.title}",
                        color = Color.LightGray,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                } else {
                    Text(
                        text = "방송 정보 없음",
                        color = Color.Gray,
                        fontSize = 12.sp
                    )
                }
            }
        }
        // The divider sits outside the Row, so every item is a row followed by its separator.
        HorizontalDivider(
            color = Color.Gray.copy(alpha = 0.3f)
        )
    }
}
