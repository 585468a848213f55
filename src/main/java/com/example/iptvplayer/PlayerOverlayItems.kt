/*
 * Builds the pieces of the player overlay: the rows of the channel-switch list, a label and value
 * status line, and the control buttons. addChannelItems feeds a LazyListScope one
 * ChannelOverlayItem per channel, keyed by URL. Each row pulls its logo, current programme and EPG
 * progress from MainViewModel on its own timers, so rows refresh on their own. PlayerControlAction
 * fixes each button's icon, description and minimum size, and PlayerControlButton draws from it,
 * with Pause, Back and Forward handled as special cases. Selection stays with the caller: a row
 * only reports the tapped channel through onChannelSelected and highlights whichever channel the
 * caller passes back.
 */
package com.example.iptvplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat

/**
 * 播放器核心 UI 组件集。
 * - 手势控制指示。
 * - 频道管理：频道切换浮层。
 */

// 频道浮层列表中的单个频道条目
@Composable
private fun ChannelOverlayItem(
    list: List<Channel>,
    model: MainViewModel,
    selectedChannel: Channel?,
    onChannelSelected: (Channel) -> Unit,
    timeFormatter: SimpleDateFormat,
    index: Int
) {
    // index must be inside list's bounds.
    val item = list[index]
    // Selection is matched by URL, not by object identity; a null selectedChannel selects no row.
    val selected = item.url == selectedChannel?.url
    // Keyed on the channel URL, so a row reused for another channel starts from empty progress and
    // programme.
    var progress by remember(item.url) { mutableFloatStateOf(0f) }
    var programme by remember(item.url) { mutableStateOf<Programme?>(null) }

    // Polls the EPG once a minute and restarts the loop whenever either key changes.
    LaunchedEffect(item.url, timeFormatter) {
        // The first pass runs at once, so a fresh row fills in without waiting a minute. The loop
        // ends only when the row leaves composition or a key changes, which cancels the coroutine
        // at delay.
        while (true) {
            progress = model.getEpgProgress(item)
            programme = model.getNowProgramme(item)
            delay(60_000L)
        }
    }

    // This separate one-second clock is used only to decide whether the cached programme is still
    // airing. It is keyed on the URL, so a reused row restarts its clock for the new channel.
    val nowMillis by androidx.compose.runtime.produceState(
        initialValue = System.currentTimeMillis(),
        key1 = item.url
    ) {
        while (true) {
            value = System.currentTimeMillis()
            delay(1_000L)
        }
    }
    // The clock ticks every second while the programme refreshes only every minute, so this
    // half-open [start, stop) check hides an ended programme's title and bar as soon as it ends
    // instead of up to a minute later.
    val activeProg = programme?.takeIf { nowMillis in it.start until it.stop }

    // Background sits between the two paddings, so the highlight is inset by the outer 6dp/1dp
    // while the click area covers the whole row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onChannelSelected(item) }
            .padding(horizontal = 6.dp, vertical = 1.dp)
            .background(if (selected) Color.White.copy(alpha = 0.05f) else Color.Transparent)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // listOfNotNull drops a null logo, so the candidate list is empty when the view model has
        // none for this channel. iconRefreshToken ties the logo to this channel's URL.
        LogoWithInitialsFallback(
            logoCandidates = listOfNotNull(model.getLogoForChannel(item)),
            fallbackLabel = item.name,
            modifier = Modifier.size(24.dp),
            isCompactOutlined = false,
            iconRefreshToken = item.url
        )

        Spacer(modifier = Modifier.width(8.dp))

        // weight(1f) gives the text column all the width left after the 24dp logo and 8dp spacer,
        // so a long name is ellipsized and never widens the row.
        Column(modifier = Modifier.weight(1f)) {
            // A selected row shows an amber, bold name. Other rows show a white name at normal
            // weight.
            Text(item.name, color = if (selected) Color(0xFFFFD54F) else Color.White, fontSize = 13.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis)

            // A missing or blank title adds neither the line nor its spacer, so such rows are one
            // line shorter.
            if (activeProg?.title?.isNotBlank() == true) {
                Spacer(modifier = Modifier.height(2.dp))
                Text(activeProg.title, color = Color.White.copy(alpha = 0.8f), fontSize = 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }

            Spacer(modifier = Modifier.height(1.dp))
            if (activeProg != null) {
                // progress is only refreshed by the minute poll, so the bar can trail real time by
                // up to a minute. It still vanishes on the second the programme ends, because
                // activeProg follows the one-second clock.
                LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth().height(1.5.dp), color = Color(0xFFFFD54F), trackColor = Color.White.copy(0.3f))
            } else {
                // Flat track of the same 1.5dp height keeps rows aligned when no programme is
                // active.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.5.dp)
                        .background(Color.White.copy(alpha = 0.18f))
                )
            }
        }
    }
}

/**
 * Shows "label: value" on one line. The label is 70% white and the value is bold in valueColor,
 * both at 12sp.
 */
@Composable
internal fun StatusItem(label: String, value: String, valueColor: Color = Color.White) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("$label: ", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, fontWeight = FontWeight.Medium)
        Text(value, color = valueColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * widthDp and heightDp are minimum touch sizes; Play and Pause are larger. A null tooltip gives
 * the icon no content description.
 */
private sealed class PlayerControlAction(val iconRes: Int, val tooltip: String?, val widthDp: Int, val heightDp: Int) {
    /**
     * The five tool buttons share the 46x38dp minimum, and their tooltip doubles as the icon's
     * content description.
     */
    object Menu : PlayerControlAction(android.R.drawable.ic_menu_sort_by_size, "菜单", 46, 38)
    object ResizeCycle : PlayerControlAction(android.R.drawable.ic_menu_slideshow, "视频比例", 46, 38)
    object Audio : PlayerControlAction(android.R.drawable.ic_lock_silent_mode_off, "音轨/音频", 46, 38)
    object SubtitleCycle : PlayerControlAction(android.R.drawable.ic_menu_crop, "字幕", 46, 38)
    object Pip : PlayerControlAction(android.R.drawable.ic_menu_myplaces, "画中画", 46, 38)
    /**
     * Play and Pause share the larger 54x40dp minimum.
     */
    object Play : PlayerControlAction(android.R.drawable.ic_media_play, null, 54, 40)
    object Pause : PlayerControlAction(android.R.drawable.ic_media_pause, null, 54, 40)
    object Back : PlayerControlAction(android.R.drawable.ic_media_previous, null, 46, 38)
    object Forward : PlayerControlAction(android.R.drawable.ic_media_next, null, 46, 38)
}

/**
 * isPlay only changes the icon size in the generic branch. Pause, Back and Forward ignore it.
 */
@Composable
private fun PlayerControlButton(
    action: PlayerControlAction,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Int = 8,
    isPlay: Boolean = false
) {
    // widthIn and heightIn come before clickable and padding. The whole minimum-sized box is
    // therefore the touch target, and the 10dp/5dp padding sits inside it.
    Box(modifier = modifier.widthIn(min = action.widthDp.dp).heightIn(min = action.heightDp.dp).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 5.dp), contentAlignment = Alignment.Center) {
        // Pause is drawn as two bars; its iconRes is not used.
        if (action is PlayerControlAction.Pause) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.size(width = 3.dp, height = 14.dp).background(Color.White))
                Spacer(modifier = Modifier.width(3.dp))
                Box(modifier = Modifier.size(width = 3.dp, height = 14.dp).background(Color.White))
            }
        } else if (action is PlayerControlAction.Back || action is PlayerControlAction.Forward) {
            // Back has no icon of its own: the fast-forward icon is mirrored by scaleX = -1.
            // iconRes is not used for Back or Forward.
            Icon(Icons.Default.FastForward, action.tooltip, tint = Color.White, modifier = Modifier.size(24.dp).then(if (action is PlayerControlAction.Back) Modifier.graphicsLayer { scaleX = -1f } else Modifier))
        } else {
            // isPlay enlarges the icon from 24dp to 32dp.
            Icon(painter = painterResource(action.iconRes), contentDescription = action.tooltip, tint = Color.White, modifier = Modifier.size(if (isPlay) 32.dp else 24.dp))
        }
    }
}

// The player overlay's rows: one ChannelOverlayItem per channel, keyed by URL.
internal fun addChannelItems(
    list: List<Channel>,
    model: MainViewModel,
    selectedChannel: Channel?,
    onChannelSelected: (Channel) -> Unit,
    timeFormatter: SimpleDateFormat,
    scope: LazyListScope
) {
    // Keys are channel URLs, so each row's remembered state stays with its channel when the list
    // reorders. Compose requires unique keys, so two channels with the same URL in one list would
    // clash.
    val keyAt = ItemKeyAt({ (it as Channel).url }, list)
    scope.items(
        count = list.size,
        key = { keyAt(it)!! },
        contentType = ItemContentTypeAt(NoItemKey, list)
    ) { index ->
        ChannelOverlayItem(list, model, selectedChannel, onChannelSelected, timeFormatter, index)
    }
}
