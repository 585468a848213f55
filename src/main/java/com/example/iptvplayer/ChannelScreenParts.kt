package com.example.iptvplayer

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One row of the playlist / favourites list. Tap plays the channel within shownChannels, long
 * press opens the channel menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChannelListRow(
    channel: Channel,
    viewModel: MainViewModel,
    @Suppress("UNUSED_PARAMETER") isFavoritesTab: Boolean,
    navController: NavController,
    onLongClick: (Channel) -> Unit,
    onShowLongClickMenu: (Boolean) -> Unit,
    shownChannels: List<Channel> = viewModel.channels
) {
    val isFavorite = viewModel.favoriteChannelIds.value.contains(channel.id)

    ListItem(
        modifier = Modifier.combinedClickable(
            onClick = {
                // The player steps through the same list that is shown here
                viewModel.currentChannelList = shownChannels
                viewModel.selectedChannel = channel
                navController.navigate("player")
            },
            onLongClick = {
                onLongClick(channel)
                onShowLongClickMenu(true)
            }
        ),
        leadingContent = {
            LogoWithInitialsFallback(listOfNotNull(viewModel.getLogoForChannel(channel)), channel.name, Modifier.size(40.dp))
        },
        headlineContent = { ChannelTitle(channel) },
        supportingContent = { CurrentProgrammeText(channel, viewModel) },
        trailingContent = {
            IconButton(onClick = { viewModel.toggleFavorite(channel.id) }) {
                FavoriteIcon(isFavorite)
            }
        }
    )
}

/**
 * A card in the recents tab. Tap plays the channel within the recent channels list.
 */
@Composable
fun RecentChannelItem(
    channel: Channel,
    viewModel: MainViewModel,
    navController: NavController
) {
    Card(
        onClick = {
            viewModel.currentChannelList = viewModel.recentChannels.toList()
            viewModel.selectedChannel = channel
            navController.navigate("player")
        },
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            LogoWithInitialsFallback(listOfNotNull(viewModel.getLogoForChannel(channel)), channel.name, Modifier.size(40.dp))
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                ChannelTitle(channel)
                Spacer(Modifier.height(2.dp))
                CurrentProgrammeText(channel, viewModel)
            }
        }
    }
}

// Channel number (if any) followed by the name, on one line
@Composable
private fun ChannelTitle(channel: Channel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (!channel.channelNumber.isNullOrBlank()) {
            Text(
                text = channel.channelNumber,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text = channel.name,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// The programme on air now (start <= now < stop) with its time range, or a no-info line
@Composable
private fun CurrentProgrammeText(channel: Channel, viewModel: MainViewModel) {
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.KOREA) }
    val now = System.currentTimeMillis()
    val current = viewModel.getEpgForChannel(channel)?.firstOrNull { it.start <= now && it.stop > now }

    if (current != null) {
        Column {
            Text(
                text = current.title,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = timeFormat.format(Date(current.start)) + " ~ " + timeFormat.format(Date(current.stop)),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    } else {
        Text(
            text = "방송 정보 없음",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
fun FullScreenMessage(message: String) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = message, textAlign = TextAlign.Center)
    }
}

@Composable
fun FullScreenLoading() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator()
    }
}

/**
 * The default fills the screen; pass Modifier when it shares a column with other content, or it
 * takes all the height below it.
 */
@Composable
fun FullScreenError(message: String, modifier: Modifier = Modifier.fillMaxSize()) {
    Column(
        modifier = modifier.padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = "오류",
            tint = MaterialTheme.colorScheme.error,
            modifier = Modifier.size(48.dp)
        )
        Spacer(Modifier.height(8.dp))
        Text(text = message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
    }
}

// One group entry of a group dropdown; the selected group gets a check mark
@Composable
fun GroupMenuItem(group: String, selectedGroup: String, onSelect: (String) -> Unit) {
    DropdownMenuItem(
        text = { Text(group) },
        onClick = { onSelect(group) },
        trailingIcon = if (group == selectedGroup) {
            { Icon(Icons.Filled.Check, contentDescription = "선택됨") }
        } else null
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DropdownTrailingIcon(expanded: Boolean) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
}

/**
 * Search field bound to viewModel.searchQuery, and with showGroupFilter a group dropdown bound to
 * viewModel.selectedGroup ("전체" shows every group).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChannelFilterBar(viewModel: MainViewModel, showGroupFilter: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        OutlinedTextField(
            value = viewModel.searchQuery,
            onValueChange = { viewModel.searchQuery = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("채널 또는 방송 검색") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            trailingIcon = {
                if (viewModel.searchQuery.isNotEmpty()) {
                    IconButton(onClick = { viewModel.searchQuery = "" }) {
                        Icon(Icons.Filled.Clear, contentDescription = "검색어 지우기")
                    }
                }
            },
            singleLine = true
        )

        if (showGroupFilter) {
            var expanded by remember { mutableStateOf(false) }
            ExposedDropdownMenuBox(
                expanded = expanded,
                onExpandedChange = { expanded = it }
            ) {
                OutlinedTextField(
                    value = viewModel.selectedGroup,
                    onValueChange = {},
                    modifier = Modifier
                        .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                        .fillMaxWidth(),
                    readOnly = true,
                    label = { Text("그룹") },
                    trailingIcon = { DropdownTrailingIcon(expanded) },
                    singleLine = true
                )
                ExposedDropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false }
                ) {
                    (listOf("전체") + viewModel.groupKeys).forEach { group ->
                        GroupMenuItem(group, viewModel.selectedGroup) {
                            viewModel.selectedGroup = it
                            expanded = false
                        }
                    }
                }
            }
        }
    }
}
