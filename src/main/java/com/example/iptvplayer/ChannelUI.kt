/*
 * Compose screens for the playlist, for favourites and recent channels, and for the broadcast
 * guide with watch reservations. All of them read state from MainViewModel and hand user actions
 * back to it. ChannelListScreenContent narrows the channels by favourites, then by search, then by
 * group. It then shows the first matching full-screen state, or a name-sorted list. Long-press,
 * menu and EPG dialog state is held locally and set through row callbacks, and tab selection lives
 * in a remembered index that swaps the content below the tab row.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * Stacks the filter bar, with the group selector shown, above the full channel list rather than
 * the favourites view.
 */
@Composable
fun PlaylistScreen(
    navController: NavController,
    viewModel: MainViewModel
) {
    Column(modifier = Modifier.fillMaxSize()) {
        ChannelFilterBar(viewModel, showGroupFilter = true)
        ChannelListScreenContent(navController, viewModel, false)
    }
}

@Composable
fun ChannelManagementScreen(
    navController: NavController,
    viewModel: MainViewModel
) {
    val tabs = listOf("즐겨찾기", "최근 채널")
    var selectedTabIndex by remember { mutableIntStateOf(0) }

    Column(modifier = Modifier.fillMaxSize()) {
        // Search only: favourites ignore the group and recents have none.
        ChannelFilterBar(viewModel, showGroupFilter = false)
        TabRow(selectedTabIndex = selectedTabIndex) {
            tabs.forEachIndexed { index, title ->
                Tab(
                    selected = selectedTabIndex == index,
                    onClick = { selectedTabIndex = index },
                ) {
                    Text(title)
                }
            }
        }

        // Index 0 reuses the channel list in favourites mode. Index 1 shows recents, and no other
        // index is reachable because the tabs list has two entries.
        when (selectedTabIndex) {
            0 -> ChannelListScreenContent(navController, viewModel, true)
            1 -> RecentChannelsScreenContent(navController, viewModel)
        }
    }
}

/**
 * The rows don't own the dialog state. They report the pressed channel and the menu flag back
 * through callbacks, so the three dialogs are declared here.
 */
@Composable
fun ChannelListScreenContent(
    navController: NavController,
    viewModel: MainViewModel,
    isFavoritesTab: Boolean
) {
    var showLongClickMenu by remember { mutableStateOf(false) }
    var selectedChannelForMenu by remember { mutableStateOf<Channel?>(null) }
    // Snapshot of the programmes taken when EPG is chosen from the menu. The detail dialog shows
    // this list, not a fresh lookup.
    var currentProgrammes by remember { mutableStateOf<List<Programme>?>(null) }
    var showEpgDialog by remember { mutableStateOf(false) }
    var showEpgSourceDialog by remember { mutableStateOf(false) }

    val channelsForList = if (isFavoritesTab) {
        viewModel.channels.filter { viewModel.favoriteChannelIds.value.contains(it.id) }
    } else {
        viewModel.channels
    }

    // A blank query skips filtering. Otherwise a channel matches on its name, or on the title of
    // the programme airing now, both ignoring case. With a programme from 10:00 to 11:00, a check
    // at 11:00 fails because stop > now is false, so the next programme's title is tested instead.
    val searchedChannels = if (viewModel.searchQuery.isBlank()) channelsForList else {
        val query = viewModel.searchQuery
        // Read once per composition, so the "airing now" programme only changes when this content
        // recomposes.
        val currentTime = System.currentTimeMillis()
        channelsForList.filter {
            it.name.contains(query, ignoreCase = true) ||
                    (viewModel.getEpgForChannel(it)?.find { p -> p.start <= currentTime && p.stop > currentTime }?.title?.contains(query, ignoreCase = true) == true)
        }
    }

    // The group filter is skipped in favourites and when "전체" is selected. A channel with a null
    // groupTitle is compared as "기타".
    val filtered = if (isFavoritesTab || viewModel.selectedGroup == "전체") searchedChannels
    else searchedChannels.filter { (it.groupTitle ?: "기타") == viewModel.selectedGroup }

    Column {
        // The first true branch wins. A retry in progress or a pending manual retry takes priority
        // over loading, error and empty states.
        when {
            viewModel.isRetrying || viewModel.showManualRetryButton -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The error is shown only once retrying has stopped. While retrying, or when
                    // no error is set, a spinner appears instead.
                    if (!viewModel.isRetrying && viewModel.error != null) {
                        // Plain Modifier: filling the size here would hide the retry button below.
                        FullScreenError(viewModel.error!!, Modifier)
                    } else {
                        CircularProgressIndicator()
                    }
                    if (viewModel.isRetrying && viewModel.retryAttemptMessage != null) {
                        Spacer(Modifier.height(16.dp))
                        Text(viewModel.retryAttemptMessage!!, color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center)
                    }
                    if (viewModel.showManualRetryButton) {
                        Spacer(Modifier.height(16.dp))
                        Button(onClick = { viewModel.refreshData() }) {
                            Text("수동으로 재시도")
                        }
                    }
                }
            }
            // The loader appears only before any channels exist, so a refresh with channels
            // already loaded keeps the list on screen.
            viewModel.isLoading && viewModel.channels.isEmpty() -> FullScreenLoading()
            viewModel.error != null -> FullScreenError(viewModel.error!!)
            viewModel.activePlaylist == null -> FullScreenMessage("설정 탭에서 플레이리스트를 추가하고 선택해주세요.")
            // This tests the list before search and group filtering. That separates "nothing to
            // show at all" from "filters removed everything" in the next branch.
            channelsForList.isEmpty() -> FullScreenMessage(if(isFavoritesTab) "즐겨찾기 채널이 없습니다." else "채널이 없습니다.")
            filtered.isEmpty() -> FullScreenMessage("표시할 채널이 없습니다.")
            else -> {
                LazyColumn(contentPadding = PaddingValues(bottom = 16.dp, start = 0.dp, end = 0.dp)) {
                    val sortedChannels = filtered.sortedBy { it.name }
                    items(
                        items = sortedChannels,
                        key = { "channel-${it.url}" }
                    ) { channel ->
                        ChannelListRow(
                            channel = channel,
                            viewModel = viewModel,
                            isFavoritesTab = isFavoritesTab,
                            navController = navController,
                            onLongClick = { selectedChannelForMenu = it },
                            onShowLongClickMenu = { showLongClickMenu = it },
                            shownChannels = sortedChannels
                        )
                    }
                }
            }
        }
    }

    // The dialogs are declared after the Column and outside the when, so they can open over
    // whichever state the list is showing.
    if (showLongClickMenu && selectedChannelForMenu != null) {
        LongClickMenuDialog(
            onDismiss = { showLongClickMenu = false },
            onEpg = {
                val programmes = viewModel.getEpgForChannel(selectedChannelForMenu!!)
                if (programmes != null) {
                    currentProgrammes = programmes
                    showEpgDialog = true
                }
            },
            onSource = {
                showEpgSourceDialog = true
            }
        )
    }

    // selectedChannelForMenu is never cleared, so it stays set after the menu is dismissed. This
    // lets the EPG and source dialogs still use it.
    if (showEpgDialog && selectedChannelForMenu != null && currentProgrammes != null) {
        EpgDetailDialog(
            channel = selectedChannelForMenu!!,
            programmes = currentProgrammes!!,
            viewModel = viewModel,
            onDismiss = { showEpgDialog = false }
        )
    }

    if (showEpgSourceDialog && selectedChannelForMenu != null) {
        EpgSourceSelectDialog(
            channel = selectedChannelForMenu!!,
            viewModel = viewModel,
            onDismiss = { showEpgSourceDialog = false }
        )
    }
}

/**
 * Recents use the same name or airing-title search but no group filter. They keep the view model's
 * own order instead of sorting by name.
 */
@Composable
fun RecentChannelsScreenContent(
    navController: NavController,
    viewModel: MainViewModel
) {
    val channels = if (viewModel.searchQuery.isBlank()) {
        viewModel.recentChannels
    } else {
        val query = viewModel.searchQuery
        val currentTime = System.currentTimeMillis()
        viewModel.recentChannels.filter {
            it.name.contains(query, ignoreCase = true) ||
                    (viewModel.getEpgForChannel(it)?.find { p -> p.start <= currentTime && p.stop > currentTime }?.title?.contains(query, ignoreCase = true) == true)
        }
    }

    var showClearConfirmation by remember { mutableStateOf(false) }

    if (showClearConfirmation) {
        AlertDialog(
            onDismissRequest = { showClearConfirmation = false },
            title = { Text("최근 시청 목록 초기화") },
            text = { Text("최근 시청한 채널 목록을 모두 삭제하시겠습니까?") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.clearRecentChannels()
                    showClearConfirmation = false
                }) { Text("초기화") }
            },
            dismissButton = {
                TextButton(onClick = { showClearConfirmation = false }) { Text("취소") }
            }
        )
    }

    // The empty message tells "no history" apart from "no search match". The clear button appears
    // only when at least one entry is shown.
    if (channels.isEmpty()) {
        FullScreenMessage(if (viewModel.searchQuery.isBlank()) "최근 시청한 채널이 없습니다." else "검색 결과가 없습니다.")
    } else {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Opens the confirmation dialog; the history is cleared only from its confirm
                // button.
                TextButton(onClick = { showClearConfirmation = true }) {
                    Text("초기화")
                }
            }

            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(
                    items = channels,
                    key = { "recent-${it.url}" }
                ) { channel ->
                    RecentChannelItem(
                        channel = channel,
                        viewModel = viewModel,
                        navController = navController
                    )
                }
            }
        }
    }
}

/**
 * A local index picks between the TV guide (0) and the reservation list (1).
 */
@Composable
fun BroadcastInfoScreen(
    navController: NavController,
    viewModel: MainViewModel
) {
    var selectedTabIndex by remember { mutableIntStateOf(0) }
    val tabTitles = listOf("TV 가이드", "시청 예약")

    Column(modifier = Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = selectedTabIndex) {
            tabTitles.forEachIndexed { index, title ->
                Tab(selected = selectedTabIndex == index, onClick = { selectedTabIndex = index }) {
                    Text(title)
                }
            }
        }
        when (selectedTabIndex) {
            0 -> TvGuideScreen(navController, viewModel)
            1 -> WatchReservationListContent(navController, viewModel)
        }
    }
}

@Composable
fun WatchReservationListContent(
    navController: NavController,
    viewModel: MainViewModel
) {
    val currentTime = System.currentTimeMillis()
    val reservations = viewModel.watchReservations

    // 시간까지 고려하여 현재/예정/과거로 분류
    val currentlyAiring = remember(reservations, currentTime) {
        reservations.filter { it.startTime <= currentTime && it.stopTime > currentTime }.sortedBy { it.startTime }
    }
    val upcoming = remember(reservations, currentTime) {
        // Upcoming entries are sorted soonest first.
        reservations.filter { it.startTime > currentTime }.sortedBy { it.startTime }
    }
    val past = remember(reservations, currentTime) {
        // Past entries are sorted newest first by start time.
        reservations.filter { it.stopTime <= currentTime }.sortedByDescending { it.startTime }
    }

    var showClearPastConfirmation by remember { mutableStateOf(false) }
    if (showClearPastConfirmation) {
        AlertDialog(
            onDismissRequest = { showClearPastConfirmation = false },
            icon = { Icon(Icons.Default.Warning, contentDescription = null) },
            title = { Text("과거 예약 삭제") },
            text = { Text("과거에 종료된 모든 예약을 삭제하시겠습니까?") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.clearPastReservations()
                    showClearPastConfirmation = false
                }) { Text("삭제") }
            },
            dismissButton = { TextButton(onClick = { showClearPastConfirmation = false }) { Text("취소") } }
        )
    }

    // The empty message depends on the whole reservation list, so sections that are empty are
    // simply left out.
    if (reservations.isEmpty()) {
        FullScreenMessage("예약된 방송이 없습니다.")
    } else {
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (currentlyAiring.isNotEmpty()) {
                item { Text("현재 시청 가능", style = MaterialTheme.typography.headlineSmall) }
                // Keys carry a per-section prefix, so an id shown in two sections yields distinct
                // keys. Only airing items get the navController, while upcoming and past items are
                // built without it.
                items(currentlyAiring, key = { "airing-${it.id}" }) {
                    WatchReservationItem(reservation = it, viewModel = viewModel, navController = navController)
                }
            }

            if (upcoming.isNotEmpty()) {
                item { Text("시청 예약 목록", style = MaterialTheme.typography.headlineSmall) }
                items(upcoming, key = { "scheduled-${it.id}" }) {
                    WatchReservationItem(reservation = it, viewModel = viewModel)
                }
            }

            if (past.isNotEmpty()) {
                item {
                    // The clear button opens the confirmation above the list instead of deleting
                    // at once. Confirming calls clearPastReservations.
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                        Text("시청 완료/놓친 방송", style = MaterialTheme.typography.headlineSmall)
                        TextButton(onClick = { showClearPastConfirmation = true }) { Text("기록 지우기") }
                    }
                }
                items(past, key = { "past-${it.id}" }) {
                    WatchReservationItem(reservation = it, viewModel = viewModel)
                }
            }
        }
    }
}
