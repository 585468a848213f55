/*
 * Draws a translucent channel panel with a dropdown that narrows the list to one group. Channels
 * from the view model are sorted by number and filtered by the selected group. The result is
 * handed to addChannelItems inside a LazyColumn, and a LaunchedEffect scrolls to the current
 * channel. Picking a dropdown entry changes selectedGroup, which recomputes the filtered list and
 * reruns the scroll.
 */
package com.example.iptvplayer

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChannelListOverlay(
    viewModel: MainViewModel,
    onChannelSelected: (Channel) -> Unit,
    channel: Channel?
) {
    // This is read on every recomposition, so rotating the device switches the panel between a
    // 30%-wide column and a 37%-high strip.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // One remembered formatter is shared by all rows through addChannelItems instead of being
    // built per item.
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.KOREA) }

    // The "전체" value is the no-filter sentinel and is also the first dropdown entry.
    var selectedGroup by remember { mutableStateOf("전체") }
    var expanded by remember { mutableStateOf(false) }

    val sortedChannels = remember {
        // A null or non-integer number sorts as Int.MAX_VALUE, so "7", "12", null and "abc" order
        // as 7, 12, then the two unnumbered ones in their original order, since sortedWith is
        // stable. This is remembered without keys, so it is built once on first composition.
        viewModel.channels.sortedWith(compareBy { it.channelNumber?.toIntOrNull() ?: Int.MAX_VALUE })
    }
    // Prepending the sentinel lets the user return to the unfiltered list from the menu.
    val groupKeys = remember { listOf("전체") + viewModel.groupKeys }

    val filteredChannels = remember(selectedGroup, sortedChannels) {
        // A channel with a null groupTitle is shown only under "전체" or when the selected group is
        // "기타".
        if (selectedGroup == "전체") sortedChannels
        else sortedChannels.filter { (it.groupTitle ?: "기타") == selectedGroup }
    }

    val listState = rememberLazyListState()
    // The effect is keyed on both values, so it reruns when the playing channel changes or the
    // group filter changes.
    LaunchedEffect(channel, filteredChannels) {
        // Channels are matched by url. If the channel is not in the current group, the index is -1
        // and the list stays where it is.
        val targetIndex = filteredChannels.indexOfFirst { it.url == channel?.url }
        if (targetIndex != -1) {
            listState.animateScrollToItem(targetIndex)
        }
    }

    // 가로 모드: 너비 30%, 세로 모드: 높이 37%
    val columnModifier = Modifier
        .then(
            if (isLandscape) Modifier.fillMaxHeight().fillMaxWidth(0.3f)
            else Modifier.fillMaxWidth().fillMaxHeight(0.37f)
        )
        .background(Color.Black.copy(alpha = 0.8f))

    Column(
        modifier = columnModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 그룹 선택 드롭다운
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = !expanded },
            modifier = Modifier.padding(8.dp)
        ) {
            // This field is read-only and disabled, so nothing can be typed into it. It only shows
            // the selected group and anchors the menu.
            OutlinedTextField(
                value = selectedGroup,
                onValueChange = {},
                modifier =
                    Modifier
                        .menuAnchor(MenuAnchorType.PrimaryEditable)
                        .fillMaxWidth()
                        .height(50.dp),
                enabled = false,
                readOnly = true,
                textStyle = LocalTextStyle.current.copy(fontSize = 12.sp),
                trailingIcon = { DropdownTrailingIcon(expanded) },
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = Color.DarkGray,
                    unfocusedContainerColor = Color.DarkGray,
                    // 클릭 시 발생하는 안드로이드 기본 파란색 밑줄 제거
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent
                )
            )

            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                groupKeys.forEach { group ->
                    GroupMenuItem(group, selectedGroup) {
                        // Changing selectedGroup changes the remember key of filteredChannels,
                        // which in turn restarts the scroll effect.
                        selectedGroup = it
                        expanded = false
                    }
                }
            }
        }

        HorizontalDivider(color = Color.Gray.copy(alpha = 0.5f))

        // weight(1f) gives the list the height left under the dropdown and divider, so it scrolls
        // inside the panel.
        LazyColumn(
            modifier = Modifier.weight(1f),
            state = listState
        ) {
            // The LazyListScope receiver is passed explicitly as this, so the items are added to
            // this list.
            addChannelItems(filteredChannels, viewModel, channel, onChannelSelected, timeFormat, this)
        }
    }
}
