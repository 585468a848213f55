/*
 * Draws the player's overlay. A top bar holds the window actions, a centre row holds the channel
 * and transport buttons, and a bottom bar shows the channel name, a resolution badge, a clock and
 * the current and next programmes. Everything is worked out from the parameters and the model on
 * each recomposition. The playing flag comes from a listener on the controller, the previous and
 * next channels from the channel list with wrap-around, and the programmes from the channel's EPG
 * matched against currentTime. Taps go either to the action helpers or to callbacks, so the caller
 * owns fullscreen, rotation, picture-in-picture, locking, the channel list and interaction timing.
 */
package com.example.iptvplayer

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.navigation.NavController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Overlay controls of the player: top bar, transport buttons, channel labels and programme information.
@Composable
fun PlayerControls(
    navController: NavController,
    viewModel: MainViewModel,
    channel: Channel?,
    controller: MediaController?,
    isFullscreen: Boolean,
    onFullscreenToggle: () -> Unit,
    onRotate: () -> Unit,
    onPipClick: () -> Unit,
    onInteraction: () -> Unit,
    onLockClick: () -> Unit,
    onChannelListClick: () -> Unit,
    currentTime: Long,
    resolutionHeight: Int
) {
    // Read from the composition local, so a rotation recomposes the overlay with the landscape
    // sizes below.
    val configuration = LocalConfiguration.current
    // Only ORIENTATION_LANDSCAPE counts. Portrait and undefined orientations both use the portrait
    // sizes.
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Keyed on controller, so a new controller removes the old listener and registers on the new
    // one. With no controller the state starts false and never changes.
    val isPlayingState = produceState(initialValue = controller?.isPlaying ?: false, controller) {
        // The listener is handed this producer scope, through which it writes the playing flag.
        val listener = IsPlayingListener(this)
        controller?.addListener(listener)
        awaitDispose { controller?.removeListener(listener) }
    }

    // The current channel list wins when it has entries. Otherwise navigation falls back to the
    // full channel list.
    val sourceList = if (viewModel.currentChannelList.isNotEmpty()) viewModel.currentChannelList else viewModel.channels
    // indexOf compares with equals. A null channel, or one that is not in the list, gives -1.
    val currentIndex = sourceList.indexOf(channel)
    // Wraps around: when the channel is first in the list, or not in it at all (index -1), the
    // previous channel is the last entry. It is null only when the list is empty.
    val prevChannel = if (currentIndex > 0) sourceList[currentIndex - 1] else sourceList.lastOrNull()
    // Wraps the same way: after the last entry, or when the channel is not found, the next channel
    // is the first entry. For example, in a list of 3 with index 2, next is index 0.
    val nextChannel = if (currentIndex != -1 && currentIndex < sourceList.size - 1) 
                        sourceList[currentIndex + 1] 
                      else sourceList.firstOrNull()

    // With no channel, or no EPG for it, both programmes stay null and the "no info" texts below
    // are shown.
    val epg = channel?.let { viewModel.getEpgForChannel(it) }
    // The start is inclusive and the stop exclusive, so at a boundary instant the programme that
    // starts then is current, not the one that ends then. The first match in list order is used.
    val currentProgram = epg?.find { program ->
        program.start <= currentTime && program.stop > currentTime
    }
    // Takes the first entry in list order whose start is later than currentTime. It is the soonest
    // upcoming programme only when the EPG list is ordered by start.
    val nextProgram = epg?.find { program ->
        program.start > currentTime
    }

    // Remembered, so the formatters are created once rather than on every recomposition. The fixed
    // Korean locale keeps the weekday name (E) in Korean whatever the device locale is. Times use
    // the device's default time zone.
    val timeFormatter = remember { SimpleDateFormat("HH:mm", Locale.KOREA) }
    // Used for the bottom-bar clock, while timeFormatter formats programme ranges.
    val dateFormatter = remember { SimpleDateFormat("MM.dd (E) HH:mm", Locale.KOREA) }

    // A Box, so the top bar, the centre buttons and the bottom bar are drawn on top of each other,
    // each aligned to its own edge.
    Box(modifier = Modifier.fillMaxSize()) {
        // Korean accessibility descriptions for the two skip buttons.
        val prevChDesc = "이전 채널"
        val nextChDesc = "다음 채널"
        val fontColor = Color.White
        // Landscape uses smaller buttons so the centre row fits the shorter height. For example,
        // skip buttons are 48.dp there and 56.dp in portrait, and play/pause is 64.dp and 72.dp.
        val btnSize = if (isLandscape) 48.dp else 56.dp
        val playSize = if (isLandscape) 64.dp else 72.dp
        // The tap target stays 48.dp in both orientations, so in portrait it sits inside the
        // larger 56.dp backdrop.
        val iconSize = 48.dp
        // Used only for the top bar's padding in landscape, where it gives 4.dp.
        val spacing = if (isLandscape) 4.dp else 8.dp
        // The bottom bar's horizontal padding, and also its vertical padding in portrait.
        val padding = 16.dp

        // The top bar holds navigation and window actions. Back leaves the player screen.
        Row(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.5f))
                .padding(if (isLandscape) spacing else 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Pops the navigation back stack.
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
            // The window actions are grouped, so SpaceBetween pushes them to the right edge,
            // opposite Back.
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Only forwards the tap to the caller. Like the other top-bar actions, it does not
                // call onInteraction.
                IconButton(onClick = onPipClick) {
                    Icon(Icons.Default.PictureInPictureAlt, contentDescription = "Picture-in-Picture", tint = Color.White)
                }
                // The icon shows what a tap would do: exit when already fullscreen, enter
                // otherwise.
                IconButton(onClick = onFullscreenToggle) {
                    Icon(if (isFullscreen) Icons.Default.FullscreenExit else Icons.Default.Fullscreen, contentDescription = "전체화면", tint = Color.White)
                }
                IconButton(onClick = onRotate) {
                    Icon(Icons.Default.ScreenRotation, contentDescription = "Rotate Screen", tint = Color.White)
                }
                // Only the callback fires here; locking and what it hides are handled by the
                // caller.
                IconButton(onClick = onLockClick) {
                    Icon(Icons.Default.LockOpen, contentDescription = "Lock Screen", tint = Color.White)
                }
            }
        }

        // The centre row runs, in order: previous channel, rewind, play/pause, fast-forward, next
        // channel. Channel names are shown under the skip buttons.
        Row(
            modifier = Modifier.align(Alignment.Center),
            horizontalArrangement = Arrangement.spacedBy(if (isLandscape) 4.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 이전 채널 버튼
            Column(
                modifier = Modifier.width(70.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The circular backdrop is btnSize while the button inside is iconSize, so in
                // portrait a ring of backdrop shows around the icon.
                Box(
                    modifier = Modifier.size(btnSize).background(Color.Black.copy(alpha = 0.5f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // Disabled only when there is no previous channel, which happens only for an
                    // empty list. The tint below turns gray to match.
                    IconButton(
                        onClick = { selectPreviousChannelAndInteract(prevChannel, onInteraction, viewModel) },
                        modifier = Modifier.size(iconSize),
                        enabled = prevChannel != null
                    ) {
                        Icon(Icons.Default.SkipPrevious, contentDescription = prevChDesc, modifier = Modifier.fillMaxSize(), tint = if (prevChannel != null) fontColor else Color.Gray)
                    }
                }
                Spacer(modifier = Modifier.height(4.dp))
                // An empty name still takes up a line of text, so both side columns keep the same
                // height.
                Text(
                    text = prevChannel?.name ?: "",
                    color = Color.White,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
            }

            // 5초 뒤로
            Box(
                modifier = Modifier.size(btnSize).background(Color.Black.copy(alpha = 0.5f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The seek length is the controller's seek-back increment; this button does not
                // set it.
                IconButton(onClick = { seekBackAndInteract(controller, onInteraction) }, modifier = Modifier.size(iconSize)) {
                    Icon(Icons.Default.FastRewind, contentDescription = "5초 뒤로", modifier = Modifier.fillMaxSize(), tint = fontColor)
                }
            }

            // 일시정지 / 재생
            Box(
                modifier = Modifier.size(playSize).background(Color.Black.copy(alpha = 0.5f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The button is fixed at 64dp while its backdrop is playSize, so in landscape it
                // exactly fills the 64dp circle.
                IconButton(onClick = { togglePlayPauseAndInteract(controller, onInteraction, isPlayingState) }, modifier = Modifier.size(64.dp)) {
                    // The icon follows the listener-driven state rather than reading the
                    // controller directly, so it updates when playback changes from outside this
                    // screen.
                    Icon(
                        imageVector = if (readPlayingFlag(isPlayingState)) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = if (readPlayingFlag(isPlayingState)) "일시정지" else "재생",
                        modifier = Modifier.fillMaxSize(),
                        tint = fontColor
                    )
                }
            }

            // 15초 앞으로
            Box(
                modifier = Modifier.size(btnSize).background(Color.Black.copy(alpha = 0.5f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The forward step is likewise the controller's seek-forward increment.
                IconButton(onClick = { seekForwardAndInteract(controller, onInteraction) }, modifier = Modifier.size(iconSize)) {
                    Icon(Icons.Default.FastForward, contentDescription = "15초 앞으로", modifier = Modifier.fillMaxSize(), tint = fontColor)
                }
            }

            // 다음 채널 버튼
            Column(
                modifier = Modifier.width(70.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier.size(btnSize).background(Color.Black.copy(alpha = 0.5f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // Enabled under the same rule as the previous-channel button.
                    IconButton(
                        onClick = { selectNextChannelAndInteract(nextChannel, onInteraction, viewModel) },
                        modifier = Modifier.size(iconSize),
                        enabled = nextChannel != null
                    ) {
                        Icon(Icons.Default.SkipNext, contentDescription = nextChDesc, modifier = Modifier.fillMaxSize(), tint = if (nextChannel != null) fontColor else Color.Gray)
                    }
                }
                Spacer(modifier = Modifier.height(4.dp))
                // Mirrors the previous-channel label. In a one-channel list, both labels show that
                // same channel, because index 0 wraps to itself in both directions.
                Text(
                    text = nextChannel?.name ?: "",
                    color = Color.White,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
            }
        }

        // 하단 제어 바 영역
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.6f))
                .padding(horizontal = padding, vertical = if (isLandscape) 4.dp else padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween puts the name and badge at the start, and the list button and clock at
            // the end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight with fill = false lets a long channel name shrink and wrap instead of
                // pushing the list button and clock off the row. When the name is short, it takes
                // only the width it needs.
                Row(modifier = Modifier.weight(1f, fill = false), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // Falls back to a placeholder text when no channel is given.
                    Text(
                        text = channel?.name ?: "채널 정보 없음",
                        color = Color.White,
                        style = if (isLandscape) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2
                    )

                    // Labels by frame height: 1080 and above is FHD, 720 to 1079 is HD, 1 to 719
                    // is SD. For example, 900 gives HD and 480 gives SD. Zero or a negative height
                    // gives an empty label, so no badge is drawn.
                    val resText = if (resolutionHeight >= 1080) "FHD" else if (resolutionHeight >= 720) "HD" else if (resolutionHeight > 0) "SD" else ""
                    if (resText.isNotEmpty()) {
                        // The spacer sits inside the check, so no gap is left after the name when
                        // there is no badge.
                        Spacer(modifier = Modifier.width(8.dp))
                        // The badge colour is chosen from the label text, so any new label needs a
                        // matching entry here.
                        val resColor = when (resText) {
                            "FHD" -> Color.Red.copy(alpha = 0.8f)
                            "HD" -> Color(0xFFFFA000).copy(alpha = 0.8f)
                            "SD" -> Color.Gray.copy(alpha = 0.8f)
                            else -> Color.Transparent
                        }
                        // Padding comes after background in the chain, so the badge colour also
                        // fills the padded area around the label.
                        Text(
                            text = resText,
                            color = Color.White,
                            fontSize = if (isLandscape) 10.sp else 12.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .background(resColor, RoundedCornerShape(4.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                }

                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // Opening the list is left to the caller. Like the top-bar actions, this tap
                    // does not call onInteraction.
                    IconButton(onClick = onChannelListClick) {
                        Icon(Icons.AutoMirrored.Filled.FormatListBulleted, contentDescription = "채널 목록", tint = Color.White)
                    }

                    // The clock advances only as often as the caller passes a new currentTime,
                    // since this composable keeps no timer of its own.
                    Spacer(modifier = Modifier.width(8.dp))
                    // currentTime is treated as epoch milliseconds. The same value picks the
                    // current and next programmes above.
                    Text(
                        text = dateFormatter.format(Date(currentTime)),
                        color = Color.White,
                        style = if (isLandscape) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Less vertical space is used in landscape, where the screen height is shorter.
            Spacer(modifier = Modifier.height(if (isLandscape) 4.dp else 8.dp))

            // When a programme covers currentTime, it is shown in bold white. Otherwise a gray
            // placeholder takes its line.
            if (currentProgram != null) {
                // Programme start and stop are also treated as epoch milliseconds and shown as
                // HH:mm.
                val startTime = timeFormatter.format(Date(currentProgram.start))
                val endTime = timeFormatter.format(Date(currentProgram.stop))
                // Reads as the Korean label for current, then start~end and the title, for example
                // 21:00~22:00 followed by the title.
                Text(
                    text = "현재: $startTime~$endTime ${currentProgram.title}",
                    color = Color.White,
                    style = if (isLandscape) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2
                )
            } else {
                // Gray and regular weight, so the missing-information line reads as secondary.
                Text(text = "현재 방송 정보 없음", color = Color.Gray, style = if (isLandscape) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium)
            }

            Spacer(modifier = Modifier.height(if (isLandscape) 2.dp else 8.dp))
            // The next programme does not depend on the current one. It can still appear when
            // nothing is airing, for example in a gap between two programmes.
            if (nextProgram != null) {
                val startTime = timeFormatter.format(Date(nextProgram.start))
                val endTime = timeFormatter.format(Date(nextProgram.stop))
                // Drawn in 80% white at regular weight, one step below the current programme.
                Text(
                    text = "다음: $startTime~$endTime ${nextProgram.title}",
                    color = Color.White.copy(alpha = 0.8f),
                    style = if (isLandscape) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium,
                    maxLines = 2
                )
            } else {
                Text(text = "다음 방송 정보 없음", color = Color.Gray, style = if (isLandscape) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
