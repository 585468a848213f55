/*
 * Shows the full-screen player for the selected channel and drives playback through a media
 * session controller connected to PlayerService. Remembered state holders are shared between the
 * effects, a player listener, the gesture handlers and the controls overlay. Once a controller
 * connects, mediaController is set, and that starts two effects: one builds and plays the
 * channel's item, and one keeps the session title in step with the programme guide. A restart
 * request bumps restartKey, which tears down the connection and builds a new one. Missing video
 * tracks switch to an audio-only layout; drags change brightness, volume or channel, and taps
 * toggle the controls.
 */
package com.example.iptvplayer

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.media3.ui.PlayerView
import androidx.navigation.NavController
import com.google.common.util.concurrent.MoreExecutors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Axis chosen for one drag gesture from its first movement; it stays fixed until the finger lifts.
 */
enum class DragDirection { Vertical, Horizontal }

/**
 * Owns all player state for the screen and passes the holders themselves, not their values, to
 * helpers, so that writes made by those helpers trigger recomposition here.
 */
@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(navController: NavController, viewModel: MainViewModel) {
    val context = LocalContext.current
    val selectedChannel = viewModel.selectedChannel
    // The screen must be hosted in an Activity context; the cast throws otherwise.
    val activity = context as Activity

    // The holders are shared with the listener, the restart collector, the release effects and
    // the controls, which read and write them directly.
    val mediaControllerState = remember { mutableStateOf<MediaController?>(null) }
    var mediaController by mediaControllerState
    val isRadioStreamState = remember { mutableStateOf(false) }
    var isRadioStream by isRadioStreamState
    val isBufferingState = remember { mutableStateOf(false) }
    var isBuffering by isBufferingState
    val controlsVisibleState = remember { mutableStateOf(true) }
    var controlsVisible by controlsVisibleState
    val isFullscreenState = remember { mutableStateOf(false) }
    var isFullscreen by isFullscreenState
    val isScreenLockedState = remember { mutableStateOf(false) }
    var isScreenLocked by isScreenLockedState
    val isLockIconVisibleState = remember { mutableStateOf(false) }
    var isLockIconVisible by isLockIconVisibleState
    val showChannelListOverlayState = remember { mutableStateOf(false) }
    var showChannelListOverlay by showChannelListOverlayState
    val videoHeightState = remember { mutableIntStateOf(0) }
    val currentTimeState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var currentTime by currentTimeState
    val coroutineScope = rememberCoroutineScope()
    val showVolumeIndicatorState = remember { mutableStateOf(false) }
    var showVolumeIndicator by showVolumeIndicatorState
    val showBrightnessIndicatorState = remember { mutableStateOf(false) }
    var showBrightnessIndicator by showBrightnessIndicatorState
    // Fraction from 0 to 1 shared by both gesture indicators; only one of them is shown at a time,
    // so one value is enough.
    var indicatorValue by remember { mutableFloatStateOf(0f) }
    val audioManager = remember { activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // Recomputed on every recomposition, so a changed timeout applies to the next hide check; a
    // timeout of 0 hides the controls on the first check.
    val hideInMillis = viewModel.overlayTimeoutSeconds * 1000L

    // Finger position, brightness and volume captured at drag start; every later drag step is
    // measured from these, not from the previous step.
    var verticalDragStartPos by remember { mutableFloatStateOf(0f) }
    var initialBrightness by remember { mutableStateOf(0f) }
    var initialVolume by remember { mutableStateOf(0) }
    val lastInteractionTimeState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var lastInteractionTime by lastInteractionTimeState
    val potentialRadioTrackDetectedState = remember { mutableStateOf(false) }
    var potentialRadioTrackDetected by potentialRadioTrackDetectedState
    val restartKeyState = remember { mutableIntStateOf(0) }
    val restartKey by restartKeyState

    // 마지막 조작 시각을 갱신하고 컨트롤러를 표시
    fun resetHideTimer() {
        lastInteractionTime = System.currentTimeMillis()
        controlsVisible = true
    }

    LaunchedEffect(Unit) {
        // The controller and player are released and cleared before the key changes, so effects
        // keyed on it stop using the old one before the next connection is built.
        viewModel.restartPlayerRequest.collect(RestartCollector(mediaControllerState, restartKeyState))
    }

    // Leaving the app stops playback, unless background playback is allowed and the stream is
    // audio only.
    LaunchedEffect(viewModel.isAppInBackground, mediaController) {
        if (viewModel.isAppInBackground && !(isRadioStream && viewModel.backgroundPlaybackEnabled)) {
            mediaController?.pause()
        }
    }

    // Ticks once a second so that the programme derived state below re-evaluates and a programme
    // boundary is picked up within a second.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            currentTime = System.currentTimeMillis()
        }
    }

    // restartKey가 변경될 때마다 컨트롤러를 새로 연결합니다.
    DisposableEffect(restartKey) {
        // A new connection is built each time restartKey changes. When the future finishes, the
        // direct-executor listener stores the controller. On failure the error is only logged and
        // mediaController is left unchanged, so the playback effects keyed on it do not start.
        val sessionToken = SessionToken(context, ComponentName(context, PlayerService::class.java))
        val controllerFuture = MediaController.Builder(context, sessionToken).buildAsync()
        controllerFuture.addListener({
            try { mediaController = controllerFuture.get() } catch (e: Exception) { Log.e("PlayerScreen", "Error getting MediaController", e) }
        }, MoreExecutors.directExecutor())
        // Stops and releases the controller whether or not the connection finished, and undoes
        // the player's orientation and brightness.
        ControllerReleaseEffect(controllerFuture, activity, mediaControllerState)
    }

    // 영상 트랙이 없으면 라디오 스트림으로 전환
    LaunchedEffect(potentialRadioTrackDetected, selectedChannel) {
        // Changing either key cancels a pending check. The 300 ms wait gives the tracks time to
        // arrive before they are read. An empty group list also counts as having no supported
        // video, so it selects radio mode.
        if (!potentialRadioTrackDetected) return@LaunchedEffect
        delay(300)
        mediaController?.currentTracks?.groups?.let { groups ->
            if (groups.none { it.type == C.TRACK_TYPE_VIDEO && it.isSupported }) isRadioStream = true
        }
    }

    // The derived state is rebuilt when the channel or the guide data version changes, and it
    // re-reads currentTime on every tick. A programme matches on the half-open range start to
    // stop: a show ending at 11:00 no longer matches at exactly 11:00, and the next show does.
    val currentProgramme by remember(selectedChannel, viewModel.epgDataVersion) {
        derivedStateOf {
            selectedChannel?.let { channel ->
                viewModel.getEpgForChannel(channel)?.find { it.start <= currentTime && it.stop > currentTime }
            }
        }
    }

    // Starts playback whenever a controller connects or the channel changes.
    LaunchedEffect(mediaController, selectedChannel) {
        val controller = mediaController
        controller ?: return@LaunchedEffect
        val channel = selectedChannel
        channel ?: return@LaunchedEffect
        // When the session's current item already has this channel's URL as its media id, playback
        // is left running instead of being reset. This covers a reconnect after a restart request.
        if (controller.currentMediaItem?.mediaId == channel.url) return@LaunchedEffect

        // Radio detection is cleared so that the new channel is judged on its own tracks.
        isRadioStream = false
        potentialRadioTrackDetected = false
        val currentProgram = viewModel.getEpgForChannel(channel)?.find {
            it.start <= System.currentTimeMillis() && it.stop > System.currentTimeMillis()
        }

        // Only artist and title are set here. Because albumTitle stays empty, the metadata loop
        // below rewrites this item once on its first pass.
        val mediaMetadata = MediaMetadata.Builder().setArtist(channel.name).setTitle(currentProgram?.title ?: "방송 정보 없음")
        viewModel.getLogoForChannel(channel)?.let { if (it.isNotBlank()) mediaMetadata.setArtworkUri(Uri.parse(it)) }
        val metadata = mediaMetadata.build()

        // mediaItem 생성을 백그라운드 스레드에서 수행
        val mediaItem = withContext(Dispatchers.IO) {
            // The channel URL doubles as the media id; both this effect and the metadata loop
            // compare against it to tell whether the session already holds this channel.
            MediaItem.Builder().setMediaId(channel.url).setMediaMetadata(metadata).build()
        }
        controller.setMediaItem(mediaItem)

        controller.prepare()
        controller.play()
        // Recents, the last played URL and the controls are updated only after playback has been
        // started.
        viewModel.addChannelToRecents(channel)
        AppPreferences(context).saveLastPlayedChannelUrl(channel.url)
        resetHideTimer()
    }

    // 현재 방송 정보로 재생 중인 항목의 메타데이터 갱신
    LaunchedEffect(mediaController, selectedChannel) {
        // Runs for as long as this controller and channel stay the same; a change of either
        // cancels the loop and starts a new one.
        val controller = mediaController ?: return@LaunchedEffect
        val channel = selectedChannel ?: return@LaunchedEffect
        while (true) {
            val now = System.currentTimeMillis()
            val currentProgram = viewModel.getEpgForChannel(channel)?.find { it.start <= now && it.stop > now }
            val currentItem = controller.currentMediaItem
            // Skips the item while the session still holds a different channel, for example before
            // setMediaItem has taken effect.
            if (currentItem != null && currentItem.mediaId == channel.url) {
                val title = currentProgram?.title ?: "방송 정보 없음"
                val channelName = channel.name
                val metadata = currentItem.mediaMetadata
                val titleUnchanged = metadata.title == title
                // Rewrites the item when the programme title changed, or when the item still lacks
                // the album title added here.
                if (!titleUnchanged || metadata.albumTitle.isNullOrBlank()) {
                    val newMetadata = MediaMetadata.Builder()
                        .setTitle(title)
                        .setArtist(channelName)
                        .setAlbumTitle(channelName)
                        .setDisplayTitle(title)
                        .setSubtitle(channelName)
                    viewModel.getLogoForChannel(channel)?.let { if (it.isNotBlank()) newMetadata.setArtworkUri(Uri.parse(it)) }
                    val updatedItem = currentItem.buildUpon().setMediaMetadata(newMetadata.build()).build()
                    // The item is replaced at the current index with the same media id, so the
                    // checks above keep matching it.
                    controller.replaceMediaItem(controller.currentMediaItemIndex, updatedItem)
                    // The brief pause and resume happens only on a real title change; filling in a
                    // missing album title alone skips it.
                    if (!titleUnchanged) {
                        delay(50)
                        // 현재 재생 중일 때만 잠시 멈췄다가 다시 재생
                        if (controller.isPlaying) {
                            controller.pause()
                            delay(50)
                            controller.play()
                        }
                    }
                }
            }
            delay(1000) // 1초마다 갱신
        }
    }

    DisposableEffect(mediaController) {
        // With no controller connected, nothing is attached and the dispose does nothing.
        val controller = mediaController ?: return@DisposableEffect NoopDisposeEffect()
        // Missing video only marks a candidate for the delayed check, but any supported video
        // track leaves radio mode at once; a playback error asks for a restart.
        val listener = PlayerScreenListener(isBufferingState, controller, potentialRadioTrackDetectedState, isRadioStreamState, videoHeightState, viewModel)
        controller.addListener(listener)
        PlayerListenerRemovalEffect(controller, listener)
    }

    // Re-runs when radio mode or the keep-screen-on setting changes. The flag is only ever added
    // here, so whether it gets cleared depends on the release effect that the previous run
    // returned.
    DisposableEffect(isRadioStream, viewModel.audioKeepScreenOnEnabled) {
        val window = activity.window
        if (window != null) {
            // 영상 재생 중이거나, 라디오에서 화면 켜짐 유지가 켜져 있을 때 적용
            if (!isRadioStream || (isRadioStream && viewModel.audioKeepScreenOnEnabled)) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
        KeepScreenOnReleaseEffect(activity)
    }

    LaunchedEffect(controlsVisible, lastInteractionTime, isScreenLocked) {
        // Nothing counts down while the controls are hidden or the screen is locked; unlocking
        // re-runs this effect.
        if (!controlsVisible || isScreenLocked) return@LaunchedEffect
        // Example: with a 5 s timeout and the last touch 2000 ms ago, the remaining time is 3000
        // ms. A zero or negative result hides the controls at once.
        val remainingTime = (lastInteractionTime + hideInMillis) - System.currentTimeMillis()
        if (remainingTime <= 0) {
            controlsVisible = false
            return@LaunchedEffect
        }
        delay(remainingTime)
        // Checked again after the wait because the time may have moved; a newer interaction would
        // also have restarted this effect with a new key.
        if (lastInteractionTime + hideInMillis <= System.currentTimeMillis()) controlsVisible = false
    }

    LaunchedEffect(isScreenLocked, isLockIconVisible) {
        // Once shown on a locked screen, the unlock button fades away after 3 seconds.
        if (isScreenLocked && isLockIconVisible) { delay(3000); isLockIconVisible = false }
    }

    // Android 11 and later use the insets controller; older versions use the deprecated system UI
    // visibility flags.
    DisposableEffect(isFullscreen) {
        val window = activity.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val insetsController = window.insetsController
            if (isFullscreen) {
                insetsController?.hide(WindowInsets.Type.systemBars())
                // With this behaviour a swipe shows the bars only for a while, and they stay
                // hidden in fullscreen.
                insetsController?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                insetsController?.show(WindowInsets.Type.systemBars())
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = if (isFullscreen) {
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            } else {
                0
            }
        }
        // Runs before every re-run and when the screen leaves, so the bars are shown again unless
        // the next run hides them.
        onDispose {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.show(WindowInsets.Type.systemBars())
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        }
    }

    val density = LocalDensity.current
    // Null until the first movement of each gesture; onDragStart resets it.
    var dragDirection by remember { mutableStateOf<DragDirection?>(null) }
    var horizontalDragAmount by remember { mutableFloatStateOf(0f) }

    // Channel switching moves through the current list, or through all channels when that list is
    // empty.
    val channelList = if (viewModel.currentChannelList.isNotEmpty()) viewModel.currentChannelList else viewModel.channels
    // The index is -1 when no channel is selected or the channel is not in the list.
    val currentIndex = channelList.indexOf(selectedChannel)
    // Both neighbours wrap around. With five channels, index 0 has index 4 as its previous channel
    // and index 4 has index 0 as its next one. At index -1, previous is the last channel and next
    // is the first.
    val previousChannel = if (currentIndex > 0) channelList[currentIndex - 1] else channelList.lastOrNull()
    val nextChannel = if (currentIndex != -1 && currentIndex < channelList.size - 1) channelList[currentIndex + 1] else channelList.firstOrNull()

    @Composable
    fun RadioProgrammeInfo(programme: Programme?, timeFormat: SimpleDateFormat) {
        if (programme != null) {
            Text(
                text = programme.title,
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center
            )
            Text(
                text = "${timeFormat.format(Date(programme.start))} ~ ${timeFormat.format(Date(programme.stop))}",
                color = Color.Gray,
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            Text(
                text = "방송 정보 없음",
                color = Color.Gray,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    @Composable
    fun RadioBackgroundStatus() {
        // 백그라운드 재생 중임을 알리는 배지
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Radio, contentDescription = null, tint = Color.White, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text("백그라운드 재생 중", color = Color.White, style = MaterialTheme.typography.bodyMedium)
        }
        if (viewModel.autoStopMinutes > 0) {
            Spacer(Modifier.height(6.dp))
            Text("예약 중지: 약 ${viewModel.autoStopMinutes}분 후", color = Color.LightGray, style = MaterialTheme.typography.bodySmall)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(selectedChannel, previousChannel, nextChannel, isScreenLocked, showChannelListOverlay) {
                if (!isScreenLocked && !showChannelListOverlay) {
                    detectDragGestures(
                        onDragStart = { offset ->
                            controlsVisible = false
                            verticalDragStartPos = offset.y
                            initialBrightness = activity.window.attributes.screenBrightness.takeIf { it >= 0f } ?: 0.5f
                            initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                            dragDirection = null
                            horizontalDragAmount = 0f
                        },
                        onDragEnd = {
                            coroutineScope.launch {
                                // Indicators linger briefly after the finger lifts.
                                HideIndicators(showVolumeIndicatorState, showBrightnessIndicatorState).run()
                            }
                            resetHideTimer()
                            // 가로로 충분히 끌었으면 다음/이전 채널로 이동
                            if (dragDirection == DragDirection.Horizontal) {
                                // The threshold is 100 dp in pixels: at density 2.0 it is 200 px.
                                val threshold = with(density) { 100.dp.toPx() }
                                // The drag total sums the horizontal movement. Dragging right past
                                // the threshold selects the next channel and dragging left selects
                                // the previous one; anything shorter does nothing.
                                if (horizontalDragAmount > threshold) {
                                    if (nextChannel != null) viewModel.selectedChannel = nextChannel
                                } else if (horizontalDragAmount < -threshold && previousChannel != null) {
                                    viewModel.selectedChannel = previousChannel
                                }
                            }
                        },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            if (dragDirection == null) {
                                // Only the first delta decides the axis: (12, 5) is horizontal,
                                // and a tie such as (4, 4) counts as vertical.
                                dragDirection = if (abs(dragAmount.x) > abs(dragAmount.y)) DragDirection.Horizontal else DragDirection.Vertical
                            }
                            when (dragDirection) {
                                DragDirection.Vertical -> {
                                    val window = activity.window
                                    // 왼쪽 절반은 밝기, 오른쪽 절반은 볼륨
                                    if (change.position.x < size.width / 2) {
                                        showBrightnessIndicator = true
                                        showVolumeIndicator = false
                                        // Upward movement over the full height. With a height of
                                        // 2000 px, a finger moving from y 1500 to 1000 gives 0.25,
                                        // so 0.5 becomes 0.75. The result is clamped to 0.01–1.
                                        val delta = (verticalDragStartPos - change.position.y) / size.height
                                        val newBrightness = (initialBrightness + delta).coerceIn(0.01f, 1f)
                                        val attributes = window.attributes
                                        attributes.screenBrightness = newBrightness
                                        window.attributes = attributes
                                        indicatorValue = newBrightness
                                    } else {
                                        showVolumeIndicator = true
                                        showBrightnessIndicator = false
                                        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                                        // Over half the height, so dragging half the screen sweeps
                                        // the whole range. Height 2000 px, 500 px up and maximum
                                        // 15 give 7.5, rounded to 8, so volume 5 becomes 13 and
                                        // the indicator shows about 0.87.
                                        val delta = (verticalDragStartPos - change.position.y) / (size.height / 2f)
                                        val maxVolumeFloat = maxVolume.toFloat()
                                        val newVolume = (initialVolume + (delta * maxVolumeFloat).roundToInt()).coerceIn(0, maxVolume)
                                        // A flags value of 0 changes the volume without showing
                                        // the system volume panel.
                                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0)
                                        indicatorValue = newVolume / maxVolumeFloat
                                    }
                                }
                                DragDirection.Horizontal -> {
                                    horizontalDragAmount += dragAmount.x
                                }
                                null -> {}
                            }
                        }
                    )
                }
            }
            .then(
                Modifier.clickable(
                    indication = null, // 클릭 시 물결 효과 제거
                    interactionSource = remember { MutableInteractionSource() }
                ) {
                    // Taps are handled in priority order: the lock comes first, then an open
                    // channel list, and only then the showing or hiding of the controls.
                    if (isScreenLocked) {
                        // 화면 잠금 상태에서는 잠금 아이콘만 표시
                        isLockIconVisible = true
                    } else if (showChannelListOverlay) {
                        // 채널 리스트가 보이는 상태에서는 리스트만 숨김
                        showChannelListOverlay = false
                    } else if (controlsVisible) {
                        // 콘트롤러를 숨길 때는 타이머를 재설정하지 않음
                        controlsVisible = false
                    } else {
                        // 콘트롤러를 보여줄 때만 타이머를 재설정
                        resetHideTimer()
                    }
                }
            )
    ) {
        // The player view appears only once a controller has connected; until then the screen
        // stays black, apart from the overlays.
        if (mediaController != null) {
            AndroidView(
                factory = { ctx -> PlayerView(ctx).apply { useController = false } },
                modifier = Modifier.fillMaxSize(),
                update = { playerView ->
                    playerView.useController = false
                    if (isRadioStream) {
                        // 라디오 모드에서는 영상 표시 없이 오디오만 재생
                        playerView.player = null
                    } else {
                        // The update block runs on recomposition, so leaving radio mode
                        // re-attaches the controller to the view.
                        playerView.player = mediaController
                    }
                }
            )

            // 라디오 배경 UI: 라디오 모드일 때 채널 및 방송 정보 표시
            if (isRadioStream) {
                // The formatter is remembered so that it is created only once per composition.
                val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.KOREA) }
                val currentProgram = currentProgramme

                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    if (viewModel.audioClockEnabled) {
                        val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
                        val dateStyle = if (isLandscape) MaterialTheme.typography.displaySmall else MaterialTheme.typography.headlineSmall
                        // Maps the size index to landscape and portrait sizes: index 3 gives 100
                        // sp and 60 sp. Out-of-range indexes use the same sizes as index 2.
                        val (landscapeFontSize, portraitFontSize) = when (viewModel.audioClockSizeIndex) {
                            0 -> 40.sp to 30.sp
                            1 -> 60.sp to 40.sp
                            2 -> 80.sp to 50.sp
                            3 -> 100.sp to 60.sp
                            4 -> 120.sp to 70.sp
                            else -> 80.sp to 50.sp
                        }
                        val timeStyle = if (isLandscape) {
                            MaterialTheme.typography.displayLarge.copy(fontSize = landscapeFontSize)
                        } else {
                            MaterialTheme.typography.displayLarge.copy(fontSize = portraitFontSize)
                        }
                        ClockDisplay(Modifier.padding(bottom = 24.dp), dateStyle, timeStyle)
                    }
                    // 시계를 표시하지 않을 때만 라디오 아이콘 표시
                    if (!viewModel.audioClockEnabled) {
                        Icon(
                            imageVector = Icons.Default.Radio,
                            contentDescription = "라디오",
                            modifier = Modifier.size(120.dp),
                            tint = Color.White
                        )
                        Spacer(Modifier.height(16.dp))
                    }
                    Text(
                        text = selectedChannel?.name ?: "라디오",
                        color = Color.White,
                        style = MaterialTheme.typography.headlineMedium,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(12.dp))
                    com.example.iptvplayer.RadioProgrammeInfo(currentProgram, timeFormat)
                    Spacer(Modifier.height(24.dp))
                    RadioBackgroundStatus(viewModel)
                }
            }
        }

        // Both indicators read the same value; onDrag shows one and hides the other.
        GestureIndicator(visible = showVolumeIndicator, icon = Icons.AutoMirrored.Filled.VolumeUp, value = indicatorValue)
        GestureIndicator(visible = showBrightnessIndicator, icon = Icons.Default.BrightnessMedium, value = indicatorValue)

        if (isBuffering) { CircularProgressIndicator(modifier = Modifier.align(Alignment.Center)) }

        // The controls are also hidden when no channel is selected.
        AnimatedVisibility(visible = controlsVisible && selectedChannel != null, enter = fadeIn(), exit = fadeOut()) {
            // The controls: channel and seek buttons, PiP, rotation, lock, the channel list and
            // the programme now and next.
            selectedChannel?.let {
                PlayerScreenVisibilityContent(
                    navController, viewModel, it, mediaControllerState, isFullscreenState, lastInteractionTimeState,
                    controlsVisibleState, activity, isRadioStreamState, isScreenLockedState, isLockIconVisibleState,
                    showChannelListOverlayState, currentTimeState, videoHeightState
                )
            }
        }

        // 채널 리스트 오버레이: 가로 모드에서는 오른쪽, 세로 모드에서는 아래쪽에 표시
        val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
        AnimatedVisibility(
            visible = showChannelListOverlay,
            modifier = Modifier.align(if (isLandscape) Alignment.CenterEnd else Alignment.BottomCenter),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // Picking a channel sets selectedChannel, which starts the playback effect keyed on
            // it.
            ChannelListOverlay(viewModel, { selected ->
                viewModel.selectedChannel = selected
            }, selectedChannel)
        }

        AnimatedVisibility(visible = isLockIconVisible, enter = fadeIn(), exit = fadeOut()) {
            Box(modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
                contentAlignment = Alignment.TopEnd) {
                // Unlocking also hides this button, so the next tap goes back to toggling the
                // controls.
                IconButton(
                    onClick = { isScreenLocked = false; isLockIconVisible = false },
                    modifier = Modifier
                        .size(64.dp)
                        .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                ) { Icon(Icons.Default.Lock, contentDescription = null, tint = Color.White) }
            }
        }
    }
}
