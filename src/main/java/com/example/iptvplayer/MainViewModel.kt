/*
 * Holds the player's UI state as Compose snapshot state and keeps it in step with AppPreferences,
 * with most setters writing both the observable field and the stored value. Playlists drive
 * loading: choosing one cancels any running load, starts a new one on the IO dispatcher and
 * schedules delayed EPG update work in WorkManager for each configured slot. Loaded channels are
 * grouped for display. Up to three EPG sources are kept as parallel lists indexed by slot, and
 * programme and logo lookups search them in order after any per-channel source mapping. Watch
 * reservations are persisted and turned into exact alarms that broadcast to NotificationReceiver,
 * and paired Bluetooth devices decide whether auto-play may start.
 */
package com.example.iptvplayer

import android.app.AlarmManager
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Settings are read once from prefs in the property initializers below, which run in declaration
 * order before the init block, so the fields declared above it are already set when the loaders
 * run.
 */
class MainViewModel(internal val context: Context, internal val prefs: AppPreferences) : ViewModel() {
    internal var initialLoadAttempted = false

    var isLaunchedFromNotification = false
        private set

    /**
     * The load launched by loadData, kept so that a newer load or a playlist deletion can cancel
     * the one in flight.
     */
    private var loadDataJob: Job? = null

    fun setLaunchedFromNotification() {
        isLaunchedFromNotification = true
    }

    val playlists = mutableStateListOf<Playlist>()
    var activePlaylist by mutableStateOf<Playlist?>(null)
    val channels = mutableStateListOf<Channel>()
    /**
     * Filled by updateChannelLists from the same sorted map as groupKeys, which carries the
     * display order.
     */
    val groupedChannels = mutableStateMapOf<String, List<Channel>>()
    var groupKeys by mutableStateOf<List<String>>(emptyList())
    val recentChannels = mutableStateListOf<Channel>()
    /**
     * The three lists below are parallel, with one entry per loaded EPG source: programmes by EPG
     * channel id, normalized channel name to EPG channel id, and channel details such as the icon
     * URL. Lookups index all three with the same position.
     */
    internal val epgDataList = mutableStateListOf<Map<String, List<Programme>>>()
    internal val epgIdMaps = mutableStateListOf<Map<String, String>>()
    internal val epgChannelInfoList = mutableStateListOf<Map<String, XmlTvParser.EpgChannelInfo>>()
    /**
     * Bumped by setEpgSourceForChannel so that composables reading it recompute their programme
     * lookups.
     */
    var epgDataVersion by mutableIntStateOf(0)
    /**
     * Maps a channel id to the EPG slot chosen for it; getEpgForChannel tries that slot before
     * searching all of them.
     */
    val epgChannelMappings = mutableStateMapOf<String, Int>()

    /**
     * Holds an immutable set that toggleFavorite replaces as a whole, because changing a set in
     * place would not notify snapshot readers.
     */
    val favoriteChannelIds: MutableState<Set<String>> = mutableStateOf(prefs.getFavoriteChannelIds())
    var overlayTimeoutSeconds by mutableIntStateOf(prefs.getOverlayTimeout())
    var notificationTimeMinutes by mutableIntStateOf(prefs.getNotificationTime())
    var backgroundPlaybackEnabled by mutableStateOf(prefs.isBackgroundPlaybackEnabled)
    var isLoading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var selectedChannel by mutableStateOf<Channel?>(null)
    var isRetrying by mutableStateOf(false)
    var retryAttemptMessage by mutableStateOf<String?>(null)
    var showManualRetryButton by mutableStateOf(false)
    val watchReservations = mutableStateListOf<WatchReservation>()
    var searchQuery by mutableStateOf("")
    /**
     * -1 selects the long schedule of fetchM3uWithRetry, 0 a single attempt, and a positive n up
     * to n attempts two seconds apart; see fetchM3uContent.
     */
    var retryCount by mutableIntStateOf(prefs.getRetryCount())
    var selectedGroup by mutableStateOf("전체")
    /**
     * The list that changeChannel steps through; when it is empty, the full channel list is used.
     */
    var currentChannelList by mutableStateOf<List<Channel>>(emptyList())
    /**
     * Three fixed EPG URL slots; a blank slot is skipped by the update scheduler and rejected by
     * updateEpgNow.
     */
    val epgUrls = mutableStateListOf("", "", "")
    var epgUpdateIntervalHours by mutableIntStateOf(prefs.getEpgUpdateInterval())
    /**
     * Read from prefs when a playlist is loaded or selected; 0 until then.
     */
    var lastEpgUpdateTime by mutableLongStateOf(0L)
    val workManager = WorkManager.getInstance(context)
    var isAppInBackground by mutableStateOf(false)
        private set
    var audioKeepScreenOnEnabled by mutableStateOf(prefs.isAudioKeepScreenOnEnabled)
        private set
    var isAutoPlayEnabled by mutableStateOf(prefs.isAutoPlayEnabled)
    var autoPlayChannelUrl by mutableStateOf(prefs.getAutoPlayChannelUrl())
    /**
     * Holds either the ALWAYS_ALLOW_ADDRESS marker or specific device addresses, never both, as
     * toggleAutoPlayBluetoothDevice enforces.
     */
    var autoPlayDeviceAddresses = mutableStateListOf<String>()
    val pairedBluetoothDevices = mutableStateListOf<BluetoothDevice>()
    var tvGuideChannels by mutableStateOf<List<Channel>>(emptyList())
        internal set
    var audioClockEnabled by mutableStateOf(prefs.isAudioClockEnabled)
        private set
    var audioClockSizeIndex by mutableIntStateOf(prefs.getAudioClockSize())
        private set
    /**
     * Created with no replay and no buffer: emit waits until every current collector has taken the
     * value, and a value emitted while nothing collects is dropped.
     */
    internal val _navigateToChannel = MutableSharedFlow<Channel>()
    val navigateToChannel = _navigateToChannel.asSharedFlow()
    internal val _restartPlayerRequest = MutableSharedFlow<Unit>()
    val restartPlayerRequest = _restartPlayerRequest.asSharedFlow()

    /**
     * Order matters here: loadEpgUrls fills the slots before loadPlaylists, which schedules EPG
     * work for each non-blank slot of the active playlist.
     */
    init {
        loadEpgUrls()
        loadPlaylists()
        loadWatchReservations()
        loadEpgChannelMappings()
        loadPairedBluetoothDevices()
        autoPlayDeviceAddresses.addAll(prefs.getAutoPlayBluetoothDeviceAddresses())
    }

    var epgUpdateStatus by mutableStateOf<String?>(null)
    // Minutes until a scheduled stop of background playback; 0 when none is set.
    var autoStopMinutes by mutableIntStateOf(0)

    /**
     * Launched in viewModelScope so that callers need not suspend; with no collector at that
     * moment, the request is lost.
     */
    fun requestPlayerRestart() {
        viewModelScope.launch {
            _restartPlayerRequest.emit(Unit)
        }
    }

    private fun loadEpgChannelMappings() {
        epgChannelMappings.clear()
        epgChannelMappings.putAll(prefs.getEpgChannelMappings())
    }

    /**
     * Reads the stored mappings rather than the in-memory map, writes them back, then reloads the
     * snapshot map from prefs so both agree. A null index removes the mapping, and the channel
     * then falls back to searching every source in order.
     */
    fun setEpgSourceForChannel(channelId: String, sourceIndex: Int?) {
        val currentMappings = prefs.getEpgChannelMappings()
        if (sourceIndex == null) {
            currentMappings.remove(channelId)
        } else {
            currentMappings[channelId] = sourceIndex
        }
        prefs.saveEpgChannelMappings(currentMappings)
        loadEpgChannelMappings()
        epgDataVersion++
    }

    private fun loadEpgUrls() {
        val savedUrls = prefs.getEpgUrls()
        // Always fills exactly three slots; a stored list shorter than three leaves the remaining
        // slots blank, and entries past the third are ignored.
        for (i in 0 until 3) {
            epgUrls[i] = savedUrls.getOrElse(i) { "" }
        }
    }

    /**
     * The playlist's own logo comes first. After that, each EPG source is tried in slot order,
     * first by the channel's id and then by the EPG id found for its normalized name. The first
     * non-blank icon URL wins, and null means nothing matched.
     */
    fun getLogoForChannel(channel: Channel): String? {
        if (!channel.logo.isNullOrBlank()) {
            return channel.logo
        }
        val normalizedChannelName = normalizeName(channel.name)
        epgChannelInfoList.forEachIndexed { index, epgInfoMap ->
            val idMapForSource = epgIdMaps[index]
            val iconUrl = epgInfoMap[channel.id]?.iconUrl
            if (!iconUrl.isNullOrBlank()) {
                return iconUrl
            }
            val epgId = idMapForSource[normalizedChannelName]
            if (epgId != null) {
                val iconUrlById = epgInfoMap[epgId]?.iconUrl
                if (!iconUrlById.isNullOrBlank()) {
                    return iconUrlById
                }
            }
        }
        return null
    }

    fun saveAudioKeepScreenOnEnabled(enabled: Boolean) {
        audioKeepScreenOnEnabled = enabled
        prefs.isAudioKeepScreenOnEnabled = enabled
    }

    fun saveAudioClockEnabled(enabled: Boolean) {
        audioClockEnabled = enabled
        prefs.isAudioClockEnabled = enabled
    }

    fun saveAudioClockSize(index: Int) {
        audioClockSizeIndex = index
        prefs.saveAudioClockSize(index)
    }

    private fun loadWatchReservations() {
        watchReservations.clear()
        watchReservations.addAll(prefs.getWatchReservations())
    }

    /**
     * URLs whose channel is not in the loaded playlist are dropped, so fewer recents may be shown
     * than are stored; stored order is kept.
     */
    private fun loadRecentChannels() {
        val recentUrls = prefs.getRecentChannelUrls()
        val recentChannelObjects = recentUrls.mapNotNull { url ->
            channels.find { it.url == url }
        }
        recentChannels.clear()
        recentChannels.addAll(recentChannelObjects)
    }

    /**
     * Moves the URL to the front without duplicating it and keeps the newest 20. Example: stored
     * [A, B, C] plus B gives [B, A, C]; a 21st distinct URL pushes the oldest one out.
     */
    fun addChannelToRecents(channel: Channel) {
        val currentRecentUrls = prefs.getRecentChannelUrls().toMutableList()
        currentRecentUrls.remove(channel.url)
        currentRecentUrls.add(0, channel.url)
        val newRecentUrls = currentRecentUrls.take(20)
        prefs.saveRecentChannelUrls(newRecentUrls)
        loadRecentChannels()
    }

    fun clearRecentChannels() {
        prefs.saveRecentChannelUrls(emptyList())
        loadRecentChannels()
    }

    /**
     * The reservation is persisted before the alarm is scheduled, so it stays listed even when its
     * alert time has already passed and no alarm is set.
     */
    fun addWatchReservation(channel: Channel, programme: Programme) {
        val newReservation = WatchReservation(
            channelName = channel.name,
            channelUrl = channel.url,
            programmeTitle = programme.title,
            startTime = programme.start,
            stopTime = programme.stop
        )
        watchReservations.add(newReservation)
        prefs.saveWatchReservations(watchReservations)
        scheduleNotification(newReservation)
    }

    fun removeWatchReservation(reservation: WatchReservation) {
        watchReservations.remove(reservation)
        prefs.saveWatchReservations(watchReservations)
        cancelNotification(reservation)
    }

    fun clearPastReservations() {
        val now = System.currentTimeMillis()
        // A reservation counts as past once its programme has ended, not when it starts, and its
        // alarm is cancelled along with it.
        val pastReservations = watchReservations.filter { it.stopTime <= now }
        if (pastReservations.isNotEmpty()) {
            pastReservations.forEach { cancelNotification(it) }
            watchReservations.removeAll(pastReservations.toSet())
            prefs.saveWatchReservations(watchReservations)
        }
    }

    /**
     * Matches on title and start time; the channel is not part of the match.
     */
    fun isProgrammeReserved(programme: Programme): Boolean {
        return watchReservations.any { it.programmeTitle == programme.title && it.startTime == programme.start }
    }

    /**
     * The request code is the hash of the reservation id, which cancelNotification reuses to find
     * the same alarm. With FLAG_UPDATE_CURRENT, scheduling again for the same id replaces the
     * extras of the existing PendingIntent.
     */
    private fun scheduleNotification(reservation: WatchReservation) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, NotificationReceiver::class.java).apply {
            putExtra("channel_name", reservation.channelName)
            putExtra("programme_title", reservation.programmeTitle)
            putExtra("channel_url", reservation.channelUrl)
            putExtra("reservation_id", reservation.id)
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            reservation.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The alert time is the start minus the lead time. Example: a start at T with a 10-minute
        // setting gives T − 600000 ms, and if that moment has already passed, no alarm is set.
        val notificationTime = reservation.startTime - (notificationTimeMinutes * 60 * 1000)
        if (notificationTime > System.currentTimeMillis()) {
            try {
                // From Android 12 on, exact alarms need the exact-alarm permission; without it the
                // reservation is kept but no alarm is scheduled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (alarmManager.canScheduleExactAlarms()) {
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            notificationTime,
                            pendingIntent
                        )
                    }
                } else {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        notificationTime,
                        pendingIntent
                    )
                }
            } catch (e: SecurityException) {
                // Thrown when exact alarms are not allowed; the reservation stays in place without
                // an alarm.
                Log.e("ViewModel", "Could not schedule exact alarm.", e)
            }
        }
    }

    private fun cancelNotification(reservation: WatchReservation) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Built without extras because PendingIntent matching ignores extras, so the same
        // component and request code are enough to find the scheduled alarm.
        val intent = Intent(context, NotificationReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            reservation.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntent)
    }

    private fun loadPlaylists() {
        playlists.clear()
        playlists.addAll(prefs.getPlaylists())
        val activeId = prefs.getActivePlaylistId()
        // A saved id that no longer matches any playlist falls back to the first playlist; with no
        // playlists, nothing is loaded and no EPG work is scheduled.
        activePlaylist = playlists.find { it.id == activeId } ?: playlists.firstOrNull()
        activePlaylist?.let {
            loadData(it, false)
            lastEpgUpdateTime = prefs.getLastEpgUpdateTime()
            startEpgUpdateChain()
        }
    }

    /**
     * Replaces the playlist with the same id in place, or appends a new one, then persists the
     * whole list.
     */
    fun addOrUpdatePlaylist(playlist: Playlist) {
        val index = playlists.indexOfFirst { it.id == playlist.id }
        if (index >= 0) {
            // A changed address makes the cached channels stale, so the next load fetches it.
            if (playlists[index].m3uUrl != playlist.m3uUrl) ChannelCacheManager.deleteChannels(context, playlist.id)
            playlists[index] = playlist
        } else {
            playlists.add(playlist)
        }
        prefs.savePlaylists(playlists)
        // The first playlist added becomes active through selectPlaylist. Editing the active
        // playlist reloads it as a refresh, while editing any other one only saves it.
        if (activePlaylist == null) {
            selectPlaylist(playlist)
        } else if (activePlaylist?.id == playlist.id) {
            activePlaylist = playlist
            loadData(playlist, isRefresh = true)
        }
    }

    fun deletePlaylist(playlist: Playlist) {
        playlists.remove(playlist)
        prefs.savePlaylists(playlists)
        if (activePlaylist?.id == playlist.id) {
            // Stops an in-flight load so it cannot refill the lists of the playlist just removed.
            loadDataJob?.cancel()
            activePlaylist = null
            channels.clear()
            groupedChannels.clear()
            groupKeys = emptyList()
            tvGuideChannels = emptyList()
            epgDataList.clear()
            epgChannelInfoList.clear()
            // The cancelled load never reaches finishLoading, and a failed one leaves its error.
            isLoading = false
            isRetrying = false
            showManualRetryButton = false
            error = null
        }
    }

    fun selectPlaylist(playlist: Playlist) {
        activePlaylist = playlist
        prefs.saveActivePlaylistId(playlist.id)
        loadData(playlist, false)
        lastEpgUpdateTime = prefs.getLastEpgUpdateTime()
        startEpgUpdateChain()
    }

    /**
     * Always returns a Job that callers can join: with no active playlist, it launches an empty
     * coroutine that completes at once.
     */
    fun refreshData(): Job {
        return activePlaylist?.let {
            loadData(it, false)
        } ?: viewModelScope.launch { }
    }

    /**
     * Steps through currentChannelList, or through all channels when it is empty, and wraps at
     * both ends: next from the last entry goes to the first, and previous from the first goes to
     * the last. Any other direction string leaves the selection unchanged.
     */
    fun changeChannel(direction: String) {
        val list = if (currentChannelList.isNotEmpty()) currentChannelList else channels
        val current = selectedChannel ?: return
        val currentIndex = list.indexOf(current)
        // The playing channel is not in the list being stepped, so the step is taken in the full
        // channel list instead; a channel found in neither list stays selected.
        if (currentIndex == -1) {
            val mainIndex = channels.indexOf(current)
            if (mainIndex != -1) {
                val newChannel = when (direction) {
                    PlayerService.DIRECTION_NEXT -> if (mainIndex < channels.size - 1) channels[mainIndex + 1] else channels.firstOrNull()
                    PlayerService.DIRECTION_PREVIOUS -> if (mainIndex > 0) channels[mainIndex - 1] else channels.lastOrNull()
                    else -> null
                }
                if (newChannel != null) {
                    selectedChannel = newChannel
                }
            }
            return
        }
        val newChannel = when (direction) {
            PlayerService.DIRECTION_NEXT -> if (currentIndex < list.size - 1) list[currentIndex + 1] else list.firstOrNull()
            PlayerService.DIRECTION_PREVIOUS -> if (currentIndex > 0) list[currentIndex - 1] else list.lastOrNull()
            else -> null
        }
        if (newChannel != null) {
            selectedChannel = newChannel
        }
    }

    /**
     * Reading bonded devices needs the Bluetooth connect permission on Android 12 and later;
     * without it, or with Bluetooth off or absent, the list is left empty.
     */
    fun loadPairedBluetoothDevices() {
        try {
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
            val adapter = bluetoothManager?.adapter
            if (adapter != null && adapter.isEnabled) {
                val devices = adapter.bondedDevices
                pairedBluetoothDevices.clear()
                pairedBluetoothDevices.addAll(devices)
            } else {
                pairedBluetoothDevices.clear()
            }
        } catch (e: SecurityException) {
            pairedBluetoothDevices.clear()
        }
    }

    /**
     * The always-allow marker and specific addresses exclude each other. Choosing the marker
     * replaces every address, choosing it again clears everything, and toggling a device first
     * drops the marker. The resulting set is persisted.
     */
    fun toggleAutoPlayBluetoothDevice(address: String) {
        if (address == ALWAYS_ALLOW_ADDRESS) {
            if (autoPlayDeviceAddresses.contains(ALWAYS_ALLOW_ADDRESS)) {
                autoPlayDeviceAddresses.clear()
            } else {
                autoPlayDeviceAddresses.clear()
                autoPlayDeviceAddresses.add(ALWAYS_ALLOW_ADDRESS)
            }
        } else {
            autoPlayDeviceAddresses.remove(ALWAYS_ALLOW_ADDRESS)
            if (autoPlayDeviceAddresses.contains(address)) {
                autoPlayDeviceAddresses.remove(address)
            } else {
                autoPlayDeviceAddresses.add(address)
            }
        }
        prefs.saveAutoPlayBluetoothDeviceAddresses(autoPlayDeviceAddresses.toSet())
    }

    /**
     * No selection means no auto-play, and the marker allows it without asking Bluetooth;
     * otherwise the answer waits on the A2DP profile proxy.
     */
    internal suspend fun checkAutoPlayCondition(): Boolean {
        if (autoPlayDeviceAddresses.isEmpty()) {
            return false
        }
        if (autoPlayDeviceAddresses.contains(ALWAYS_ALLOW_ADDRESS)) {
            return true
        }
        return suspendCancellableCoroutine { continuation ->
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
            val adapter = bluetoothManager?.adapter
            // Each resume is guarded so that the continuation is resumed at most once and not
            // after it has been cancelled.
            if (adapter == null || !adapter.isEnabled) {
                if (continuation.isActive) continuation.resume(false)
                return@suspendCancellableCoroutine
            }
            // Auto-play only when one of the chosen devices is connected over A2DP.
            val listener = AutoPlayProfileListener(continuation, adapter, this)
            // When the proxy request is accepted, the listener, which holds the continuation,
            // supplies the answer; a refused request resumes with false here.
            val success = adapter.getProfileProxy(context, listener, BluetoothProfile.A2DP)
            if (!success) {
                if (continuation.isActive) continuation.resume(false)
            }
        }
    }

    // Five quick attempts two seconds apart, then ten slow ones thirty seconds apart.
    internal suspend fun fetchM3uWithRetry(m3uUrl: String): String? {
        // State messages switch to the main dispatcher and every fetch attempt switches to IO, so
        // this loop itself can run on any dispatcher.
        withContext(Dispatchers.Main, step(FetchM3uStartRetry(this, null)))
        for (attempt in 1..5) {
            withContext(Dispatchers.Main, step(FetchM3uAttemptMessage(this, attempt, null)))
            try {
                val content = withContext(Dispatchers.IO, step(FetchM3uContentFirst(m3uUrl, null)))
                withContext(Dispatchers.Main, step(FetchM3uClearRetrying(this, null)))
                return content
            } catch (e: Exception) {
                // Any failure waits before the next attempt, even after the last quick one. In the
                // worst case the waits add up to 5 × 2 s + 10 × 30 s = 310 s before the final
                // failure step.
                delay(2000)
            }
        }
        for (attempt in 1..10) {
            withContext(Dispatchers.Main, step(FetchM3uIntervalMessage(this, attempt, null)))
            try {
                val content = withContext(Dispatchers.IO, step(FetchM3uContentSecond(m3uUrl, null)))
                withContext(Dispatchers.Main, step(FetchM3uClearRetrying(this, null)))
                return content
            } catch (e: Exception) {
                delay(30000)
            }
        }
        // Reached only after all fifteen attempts have failed; the null result is turned into an
        // error by fetchM3uContent.
        withContext(Dispatchers.Main, step(FetchM3uFinalFailure(this, null)))
        return null
    }

    // One blocking UTF-8 read of the playlist; failures throw to the caller.
    private suspend fun loadM3uContent(m3uUrl: String): String =
        withContext(Dispatchers.IO, step(FetchM3uContentFirst(m3uUrl, null)))

    /**
     * Groups channels by group title, using '기타' for channels without one. The sort puts '기타' last
     * and the rest in natural string order, for example Sports, 뉴스, 기타. Recents are rebuilt
     * afterwards because they resolve against the new channel list.
     */
    internal fun updateChannelLists(parsedChannels: List<Channel>) {
        channels.clear()
        channels.addAll(parsedChannels)
        val rawGroupedMap = parsedChannels.groupBy { it.groupTitle ?: "기타" }
        val sortedGroupedMap = rawGroupedMap.toSortedMap(compareBy<String> { it == "기타" }.thenBy { it })
        groupedChannels.clear()
        groupedChannels.putAll(sortedGroupedMap)
        groupKeys = sortedGroupedMap.keys.toList()
        loadRecentChannels()
    }

    /**
     * Cancels the previous load first, so only the newest playlist choice can write its results;
     * the returned Job lets callers wait for this load.
     */
    private fun loadData(playlistToLoad: Playlist, isRefresh: Boolean): Job {
        loadDataJob?.cancel()
        loadDataJob = viewModelScope.launch(Dispatchers.IO) {
            runLoadData(isRefresh, playlistToLoad)
        }
        // Clears the reference once the job ends, whether it completed, failed or was cancelled.
        loadDataJob?.invokeOnCompletion {
            loadDataJob = null
        }
        return loadDataJob!!
    }

    /**
     * Fetches the playlist under the retryCount policy. Returns null after a failure that has
     * already been shown, with the manual retry button.
     */
    internal suspend fun fetchM3uContent(m3uUrl: String): String? {
        // Assigned exactly once on every branch that neither returns nor throws.
        val m3uContent: String

        // With -1, an exhausted retry throws instead of returning null, so the error surfaces
        // through the caller's catch.
        if (retryCount == -1) {
            m3uContent = fetchM3uWithRetry(m3uUrl)
                ?: throw IOException("M3U 재시도 중 최종 실패")
        } else if (retryCount == 0) {
            // The single and counted attempts show no per-attempt message, so any earlier message
            // is cleared.
            withContext(Dispatchers.Main) { retryAttemptMessage = null }
            try {
                // Only IOException is handled here; any other exception reaches the caller's
                // catch with its own message.
                m3uContent = loadM3uContent(m3uUrl)
            } catch (e: IOException) {
                withContext(Dispatchers.Main) {
                    isLoading = false
                    error = context.getString(R.string.m3u_load_failed_message, e.localizedMessage ?: "알 수 없는 오류")
                    showManualRetryButton = true
                }
                return null
            }
        } else {
            withContext(Dispatchers.Main) { retryAttemptMessage = null }
            // firstNotNullOfOrNull stops at the first successful read. Example with retryCount 3:
            // failures on attempts 1 and 2 each wait 2 s, attempt 3 gets no wait, and a third
            // failure yields null.
            val successfulContent = (1..retryCount).firstNotNullOfOrNull { attempt ->
                try {
                    loadM3uContent(m3uUrl)
                } catch (e: IOException) {
                    if (attempt < retryCount) delay(2000)
                    null
                }
            }
            // run lets the error branch return from the whole function from inside the elvis
            // expression.
            m3uContent = successfulContent ?: run {
                withContext(Dispatchers.Main) {
                    isLoading = false
                    error = context.getString(R.string.max_retries_reached_message, retryCount)
                    showManualRetryButton = true
                }
                return null
            }
        }
        return m3uContent
    }

    internal suspend fun parseEpgData(inputStream: InputStream): XmlTvParser.EpgResult {
        // Parsing runs on the default dispatcher because it is CPU work rather than waiting on
        // I/O.
        return withContext(Dispatchers.Default) {
            XmlTvParser.parse(inputStream)
        }
    }

    /**
     * Returns false at once for an out-of-range index or a blank slot; otherwise it queues a
     * forced one-time EpgUpdateWorker run and suspends until the result is known.
     */
    suspend fun updateEpgNow(playlist: Playlist, epgIndex: Int): Boolean {
        val urlToUpdate = epgUrls.getOrNull(epgIndex)
        if (urlToUpdate.isNullOrBlank()) {
            return false
        }
        withContext(Dispatchers.Main, UpdateEpgNowProgressMessage(this, epgIndex))
        val workData = workDataOf(
            "playlist_id" to playlist.id,
            "epg_url" to urlToUpdate,
            "epg_index" to epgIndex,
            "force_update" to true
        )
        val request = OneTimeWorkRequestBuilder<EpgUpdateWorker>()
            .setInputData(workData)
            .build()
        try {
            workManager.enqueue(request)
            // Waits for the first WorkInfo that UpdateEpgNowWorkFinished accepts; a flow that ends
            // before that gives null, which counts as failure.
            val finalWorkInfo = workManager.getWorkInfoByIdFlow(request.id)
                .firstOrNull(UpdateEpgNowWorkFinished())
            when (finalWorkInfo?.state) {
                WorkInfo.State.SUCCEEDED -> {
                    withContext(Dispatchers.Main, UpdateEpgNowSuccessMessage(this, epgIndex))
                    return true
                }
                else -> {
                    withContext(Dispatchers.Main, UpdateEpgNowFailureMessage(this))
                    return false
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so that a cancelled caller stops instead of being shown an
            // error message.
            if (e is kotlinx.coroutines.CancellationException) throw e
            withContext(Dispatchers.Main, UpdateEpgNowErrorMessage(this))
            return false
        }
    }

    /**
     * Collects every EPG source (a forced update, or a missing cache file, downloads it first),
     * merges the results into the lookup lists and calls onDone on the main thread at the end.
     */
    fun loadAndMergeEpg(isForceUpdate: Boolean, onDone: () -> Unit) {
        // Captured before the launch so that a playlist change during the load does not switch the
        // target midway.
        val playlist = activePlaylist
        viewModelScope.launch(Dispatchers.IO) {
            try {
                if (playlist != null) {
                    // Results gather in plain lists off the main thread and reach the snapshot
                    // lists in one main-thread step, so readers never see a half-merged set of
                    // sources.
                    val tempEpgDataList = ArrayList<Map<String, List<Programme>>>()
                    val tempEpgIdMaps = ArrayList<Map<String, String>>()
                    val tempEpgChannelInfoList = ArrayList<Map<String, XmlTvParser.EpgChannelInfo>>()
                    // coroutineScope returns only after every coroutine started in it has
                    // finished, and a failure in one of them cancels the others.
                    coroutineScope {
                        collectEpgResults(this, this@MainViewModel, isForceUpdate, playlist, tempEpgDataList, tempEpgIdMaps, tempEpgChannelInfoList)
                    }
                    withContext(Dispatchers.Main) {
                        applyEpgData(this@MainViewModel, tempEpgDataList, tempEpgIdMaps, tempEpgChannelInfoList)
                    }
                }
            } finally {
                // NonCancellable lets onDone run even when the scope was cancelled or the load
                // threw, so the caller's completion handler still runs.
                withContext(NonCancellable + Dispatchers.Main) { onDone() }
            }
        }
    }

    /** The programme airing now on the channel, start inclusive and stop exclusive. */
    fun getNowProgramme(channel: Channel): Programme? {
        val now = System.currentTimeMillis()
        return getEpgForChannel(channel)?.firstOrNull { it.start <= now && it.stop > now }
    }

    /** Elapsed share (0..1) of the programme airing now; 0 when nothing airs. */
    fun getEpgProgress(channel: Channel): Float {
        // Example: a programme from 20:00 to 21:00 viewed at 20:15 gives 15/60 = 0.25.
        val programme = getNowProgramme(channel) ?: return 0f
        val length = programme.stop - programme.start
        // A zero or negative length would otherwise divide by zero or give a negative share.
        if (length <= 0) return 0f
        return ((System.currentTimeMillis() - programme.start).toFloat() / length).coerceIn(0f, 1f)
    }

    fun saveEpgUpdateInterval(hours: Int) {
        epgUpdateIntervalHours = hours
        prefs.saveEpgUpdateInterval(hours)
        // REPLACE restarts the delayed work, so the new interval counts from now.
        startEpgUpdateChain(policy = ExistingWorkPolicy.REPLACE)
    }

    suspend fun saveEpgUrls(urls: List<String>) {
        // URLs past the third slot are ignored, and slots not covered by the list keep their
        // current value.
        urls.forEachIndexed { index, url ->
            if (index < epgUrls.size) {
                epgUrls[index] = url
            }
        }
        prefs.saveEpgUrls(epgUrls)
        // Scheduling runs on the main dispatcher, where activePlaylist and the other snapshot
        // fields it reads are updated.
        withContext(Dispatchers.Main) {
            startEpgUpdateChain(policy = ExistingWorkPolicy.REPLACE)
        }
    }

    /**
     * KEEP, used on load and on playlist selection, leaves already queued work and its remaining
     * delay untouched; REPLACE is used when the interval or the URLs change.
     */
    private fun startEpgUpdateChain(policy: ExistingWorkPolicy = ExistingWorkPolicy.KEEP) {
        activePlaylist ?: return
        // A zero or negative interval turns updates off by cancelling the work of all three slots.
        if (epgUpdateIntervalHours <= 0) {
            for (i in 0 until 3) {
                workManager.cancelUniqueWork("epg_update_global.$i")
            }
            return
        }

        // One unique work name per slot means each source has at most one pending update. The work
        // carries the shared 'global_epg' id rather than the playlist's id, unlike updateEpgNow.
        epgUrls.forEachIndexed { index, url ->
            if (url.isBlank()) return@forEachIndexed
            val workData = workDataOf(
                "playlist_id" to "global_epg",
                "epg_url" to url,
                "epg_index" to index,
                "force_update" to false
            )
            // The first run waits one full interval after scheduling.
            val initialRequest = OneTimeWorkRequestBuilder<EpgUpdateWorker>()
                .setInitialDelay(epgUpdateIntervalHours.toLong(), TimeUnit.HOURS)
                .setInputData(workData)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                "epg_update_global.$index",
                policy,
                initialRequest
            )
        }
    }

    // Drops bracketed parts and symbols so playlist names can be matched against EPG names.
    internal fun normalizeName(name: String): String {
        // Example: 'KBS 1TV (HD)' loses '(HD)', then the space, and becomes 'KBS1TV'. Only ASCII
        // letters, digits and Hangul syllables survive, and lazy matching removes each bracket
        // pair separately.
        val withoutBrackets = name.replace(Regex("\\(.*?\\)|\\[.*?\\]"), "")
        val cleanedName = Regex("[^a-zA-Z0-9\uAC00-\uD7A3]").replace(withoutBrackets, "")
        return cleanedName.uppercase(Locale.getDefault())
    }

    /**
     * The source mapped to the channel is checked first, by channel id and then by the EPG id of
     * its normalized name. If that finds nothing, every source is tried the same way in slot
     * order, and the first hit wins.
     */
    fun getEpgForChannel(channel: Channel): List<Programme>? {
        val normalizedChannelName = normalizeName(channel.name)
        val mappedSourceIndex = epgChannelMappings[channel.id]

        if (mappedSourceIndex != null) {
            val targetEpgMap = epgDataList.getOrNull(mappedSourceIndex)
            if (targetEpgMap != null) {
                targetEpgMap[channel.id]?.let { return it }
                val targetEpgIdMap = epgIdMaps.getOrNull(mappedSourceIndex)
                targetEpgIdMap?.get(normalizedChannelName)?.let { epgId ->
                    targetEpgMap[epgId]?.let { return it }
                }
            }
        }

        for (i in epgDataList.indices) {
            val epgMap = epgDataList[i]
            val idMapForSource = epgIdMaps[i]
            epgMap[channel.id]?.let { return it }
            idMapForSource[normalizedChannelName]?.let { epgId ->
                epgMap[epgId]?.let { return it }
            }
        }
        return null
    }

    /**
     * A new set is built and assigned so the state change is noticed; the preference is written
     * after the in-memory update.
     */
    fun toggleFavorite(channelId: String) {
        val currentFavorites = favoriteChannelIds.value.toMutableSet()
        if (currentFavorites.contains(channelId)) {
            currentFavorites.remove(channelId)
        } else {
            currentFavorites.add(channelId)
        }
        favoriteChannelIds.value = currentFavorites
        prefs.saveFavoriteChannelIds(currentFavorites)
    }

    fun saveBackgroundPlaybackEnabled(enabled: Boolean) {
        backgroundPlaybackEnabled = enabled
        prefs.isBackgroundPlaybackEnabled = enabled
    }

    fun saveNotificationTime(minutes: Int) {
        notificationTimeMinutes = minutes
        prefs.saveNotificationTime(minutes)
    }

    fun saveOverlayTimeout(seconds: Int) {
        overlayTimeoutSeconds = seconds
        prefs.saveOverlayTimeout(seconds)
    }

    fun saveRetryCount(count: Int) {
        retryCount = count
        prefs.saveRetryCount(count)
        ExoPlayerHelper.releasePlayer()
    }

    fun onAppGoesToBackground() {
        isAppInBackground = true
    }

    fun onAppReturnsToForeground() {
        isAppInBackground = false
    }

    /**
     * Turning auto-play off also forgets the chosen channel, so turning it back on starts without
     * one.
     */
    fun saveAutoPlayEnabled(enabled: Boolean) {
        isAutoPlayEnabled = enabled
        prefs.isAutoPlayEnabled = enabled
        if (!enabled) {
            saveAutoPlayChannelUrl(null)
        }
    }

    fun saveAutoPlayChannelUrl(url: String?) {
        autoPlayChannelUrl = url
        prefs.saveAutoPlayChannelUrl(url)
    }

    companion object {
        /**
         * Stored among the device addresses as a marker that makes checkAutoPlayCondition succeed
         * without checking Bluetooth.
         */
        const val ALWAYS_ALLOW_ADDRESS = "ALWAYS_ALLOW_ADDRESS"
    }
}

/**
 * The load and fetch steps are coroutine bodies written as classes (Function2 of scope and
 * continuation); this hands one to withContext as the suspend block it is.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> step(block: Function2<CoroutineScope, Continuation<T>, Any?>): suspend CoroutineScope.() -> T =
    block as suspend CoroutineScope.() -> T
