/*
 * Draws the TV guide as a grid of channels against a fixed-length timeline. TvGuideScreen anchors
 * the timeline one hour before the current hour and lays out a channel column beside a
 * horizontally scrolling programme area, each a LazyColumn, whose scroll offsets are forwarded to
 * each other. A now line moves every minute. TvGuideTimeHeader labels the timeline in half-hour
 * slots, and SingleChannelProgrammeRow turns one channel's programmes into boxes whose widths are
 * their durations in minutes times TvGuideTokens.minuteWidth. Header, rows and now line all
 * measure from the same timelineStart and token sizes, which keeps them aligned.
 */
package com.example.iptvplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * All horizontal positions on the timeline are minutes since timelineStart multiplied by
 * minuteWidth. These constants convert milliseconds to those minutes.
 */
private const val GUIDE_MINUTE_MS = 60_000L
private const val GUIDE_HOUR_MS = 60 * GUIDE_MINUTE_MS

/**
 * EPG grid: a fixed channel column on the left and one horizontally scrolling timeline on the
 * right. The two vertical lists follow each other's scrolling.
 */
@Composable
fun TvGuideScreen(navController: NavController, viewModel: MainViewModel) {
    // Only tvGuideChannels are listed. With none, a message replaces the grid and nothing below
    // runs.
    val channels = viewModel.tvGuideChannels
    if (channels.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("EPG 정보가 있는 채널이 없습니다.", style = MaterialTheme.typography.bodyLarge)
        }
        return
    }

    // The timeline starts one hour before the current hour, so the programme now airing is
    // usually in range from its start.
    val timelineStart = remember {
        // At 14:37 the minutes, seconds and milliseconds are zeroed to 14:00, then one hour is
        // subtracted, giving 13:00. remember has no key, so this anchor holds for the whole
        // composition and the grid does not shift as time passes.
        Calendar.getInstance().apply {
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.HOUR_OF_DAY, -1)
        }.timeInMillis
    }
    // The end is exclusive, so the timeline covers [timelineStart, timelineStart + totalHours
    // hours).
    val timelineEnd = timelineStart + TvGuideTokens.totalHours * GUIDE_HOUR_MS
    val minuteWidth = TvGuideTokens.minuteWidth
    // The Column holding the header and rows is fixed to this width. Rows place boxes with
    // minuteWidth and the header uses hourWidth / 2 per slot against it.
    val timelineWidth = TvGuideTokens.hourWidth * TvGuideTokens.totalHours

    val channelListState = rememberLazyListState()
    val programsListState = rememberLazyListState()
    val horizontalScrollState = rememberScrollState()
    // density converts the Dp scroll target into the pixels scrollTo expects.
    val density = LocalDensity.current

    // Ticks once a minute to move the now line.
    val now by produceState(System.currentTimeMillis()) {
        while (true) {
            value = System.currentTimeMillis()
            // The first tick happens at launch, so the line moves in one-minute steps counted from
            // then, not on the clock minute.
            delay(GUIDE_MINUTE_MS)
        }
    }

    // Each flow emits when that list's first visible item offset changes. The effect restarts only
    // if the list state objects change.
    LaunchedEffect(programsListState, channelListState) {
        snapshotFlow { programsListState.firstVisibleItemScrollOffset }
            .collect(ChannelsFollowProgrammes(programsListState, channelListState))
    }
    LaunchedEffect(channelListState, programsListState) {
        snapshotFlow { channelListState.firstVisibleItemScrollOffset }
            .collect(ProgrammesFollowChannels(channelListState, programsListState))
    }
    // Opens with half an hour of the past visible left of now.
    LaunchedEffect(timelineStart) {
        // At 14:37 with start 13:00, 97 minutes have passed; minus 30 gives 67, so the view
        // scrolls 67 minute widths and 14:07 sits at the left edge. coerceAtLeast(0) keeps the
        // target from going negative.
        val minutes = ((System.currentTimeMillis() - timelineStart) / GUIDE_MINUTE_MS - 30).coerceAtLeast(0)
        horizontalScrollState.scrollTo(with(density) { (minuteWidth * minutes.toFloat()).roundToPx() })
    }

    val channelKey = ChannelItemKey({ it.url }, channels)
    val programmeKey = ProgrammeItemKey({ it.url }, channels)

    Row(modifier = Modifier.fillMaxSize()) {
        // The fixed column width keeps channel names in place while only the programme area
        // scrolls sideways.
        Column(modifier = Modifier.width(TvGuideTokens.channelColumnWidth).fillMaxHeight()) {
            // Matches the time header, so channel rows line up with programme rows.
            Spacer(Modifier.height(TvGuideTokens.timelineHeight))
            LazyColumn(state = channelListState, modifier = Modifier.fillMaxSize()) {
                items(
                    count = channels.size,
                    key = { index -> channelKey(index) ?: index },
                    contentType = ChannelItemContentType(ChannelItemDefaultKey, channels)
                ) { index ->
                    ChannelItemContent(channels, viewModel)(this, index)
                }
            }
        }
        VerticalDivider()
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .horizontalScroll(horizontalScrollState)
        ) {
            // The header and every row sit in one fixed-width Column inside horizontalScroll, so
            // they scroll sideways together while the LazyColumn scrolls vertically.
            Column(modifier = Modifier.width(timelineWidth).fillMaxHeight()) {
                TvGuideTimeHeader(timelineStart)
                LazyColumn(state = programsListState, modifier = Modifier.fillMaxSize()) {
                    items(
                        count = channels.size,
                        key = { index -> programmeKey(index) ?: index },
                        contentType = ProgrammeItemContentType(ProgrammeItemDefaultKey, channels)
                    ) { index ->
                        ProgrammeItemContent(channels, navController, viewModel, timelineStart)(this, index)
                    }
                }
            }
            // The line is drawn only while now lies in the timeline. As a sibling of the Column
            // inside the scrolled Box, it moves with the content. At 14:37 with start 13:00, it
            // sits 97 minute widths from the left.
            if (now in timelineStart until timelineEnd) {
                Box(
                    modifier = Modifier
                        .offset(x = minuteWidth * ((now - timelineStart) / GUIDE_MINUTE_MS.toFloat()))
                        .width(2.dp)
                        .fillMaxHeight()
                        .background(MaterialTheme.colorScheme.error)
                )
            }
        }
    }
}

// Half-hour labels across the whole timeline; midnight shows the date instead.
@Composable
private fun TvGuideTimeHeader(timelineStart: Long) {
    // Formats are remembered, so they are built once. With no zone set, SimpleDateFormat uses the
    // device's default zone, the same one Calendar used for timelineStart.
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.KOREA) }
    val dateFormat = remember { SimpleDateFormat("MM.dd (E)", Locale.KOREA) }
    Row(
        modifier = Modifier
            .height(TvGuideTokens.timelineHeight)
            .background(MaterialTheme.colorScheme.surfaceVariant)
    ) {
        // There are two slots per hour, 30 minutes apart, starting at timelineStart. Because
        // timelineStart falls on the hour, every midnight in range lands exactly on a slot.
        for (slot in 0 until TvGuideTokens.totalHours * 2) {
            val date = Date(timelineStart + slot * 30 * GUIDE_MINUTE_MS)
            val time = timeFormat.format(date)
            Box(
                modifier = Modifier
                    .width(TvGuideTokens.hourWidth / 2)
                    .fillMaxHeight()
                    .padding(start = 4.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // A slot whose formatted time is midnight shows the date in bold in place of the
                // time, marking the day change.
                Text(
                    text = if (time == "00:00") dateFormat.format(date) else time,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = if (time == "00:00") FontWeight.Bold else FontWeight.Normal
                )
            }
        }
    }
}

/**
 * One channel's programmes laid out on the timeline: width follows duration, gaps become spacers
 * and the part before timelineStart is cut off. Tapping a programme opens its detail dialog.
 */
@Composable
fun SingleChannelProgrammeRow(
    navController: NavController,
    programmes: List<Programme>,
    timelineStart: Long,
    viewModel: MainViewModel,
    channel: Channel
) {
    val minuteWidth = TvGuideTokens.minuteWidth
    val timelineEnd = timelineStart + TvGuideTokens.totalHours * GUIDE_HOUR_MS
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.KOREA) }
    // Read once per composition, so the highlight moves when the row recomposes.
    val now = System.currentTimeMillis()
    var selectedProgramme by remember { mutableStateOf<Programme?>(null) }

    // Keeps programmes that overlap [timelineStart, timelineEnd) and sorts them by start. The
    // result is recomputed only when the list instance or timelineStart changes.
    val visibleProgrammes = remember(programmes, timelineStart) {
        programmes.filter { it.stop > timelineStart && it.start < timelineEnd }.sortedBy { it.start }
    }

    Row(modifier = Modifier.height(TvGuideTokens.programmeItemHeight + 16.dp)) {
        // End of what has been laid out so far; overlapping programmes are cut at it.
        var cursor = timelineStart
        for (programme in visibleProgrammes) {
            // Suppose the cursor is at 14:00. A 13:30–15:00 programme is drawn from 14:00 to
            // 15:00. If timelineEnd is 16:00, a following 15:30–17:00 programme is cut to
            // 15:30–16:00, with a 30-minute spacer before it.
            val start = maxOf(programme.start, cursor)
            val end = minOf(programme.stop, timelineEnd)
            // A programme wholly covered by the previous one is skipped.
            if (end > start) {
                // A spacer fills a gap, so each box's x position stays equal to its start minutes
                // times minuteWidth.
                if (start > cursor) {
                    Spacer(Modifier.width(minuteWidth * ((start - cursor) / GUIDE_MINUTE_MS.toFloat())))
                }
                // Airing status uses the programme's real start and stop, not the clipped ones.
                val isAiring = programme.start <= now && now < programme.stop
                // The reservation lookup runs for every drawn box on every composition of the row.
                val isReserved = viewModel.isProgrammeReserved(programme)
                Box(
                    modifier = Modifier
                        .width(minuteWidth * ((end - start) / GUIDE_MINUTE_MS.toFloat()))
                        .fillMaxHeight()
                        .padding(1.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(
                            if (isAiring) MaterialTheme.colorScheme.primaryContainer
                            else MaterialTheme.colorScheme.surfaceVariant
                        )
                        .clickable { selectedProgramme = programme }
                        .padding(horizontal = 6.dp, vertical = 4.dp)
                ) {
                    Column {
                        Text(
                            text = programme.title,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = if (isAiring) FontWeight.Bold else FontWeight.Normal,
                            color = when {
                                isAiring -> MaterialTheme.colorScheme.onPrimaryContainer
                                // Ended programmes turn grey. Upcoming ones use onSurfaceVariant.
                                programme.stop <= now -> Color.Gray
                                else -> MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Shows the programme's real start time even when the box is clipped at
                        // the cursor or at timelineStart.
                        Text(
                            text = timeFormat.format(Date(programme.start)),
                            style = MaterialTheme.typography.labelSmall,
                            color = Color.Gray,
                            maxLines = 1
                        )
                    }
                    // The reserved icon is pinned to the box's bottom-end corner, over the text if
                    // space is short.
                    if (isReserved) {
                        Icon(
                            imageVector = Icons.Filled.NotificationsActive,
                            contentDescription = "시청 예약",
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .size(14.dp)
                        )
                    }
                }
                // The cursor moves only past programmes that were drawn, so a skipped programme
                // leaves it where it was.
                cursor = end
            }
        }
    }

    // selectedProgramme is held per row, so only this row's dialog opens, and onDismiss clears it
    // to close the dialog.
    selectedProgramme?.let { programme ->
        ProgrammeDetailDialog(
            programme = programme,
            channel = channel,
            viewModel = viewModel,
            navController = navController,
            onDismiss = { selectedProgramme = null }
        )
    }
}
