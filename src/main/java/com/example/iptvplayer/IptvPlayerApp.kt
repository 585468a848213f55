/*
 * Builds the app's single Compose tree and feeds outside events into the shared MainViewModel.
 * Notification intents, whether at launch or arriving later, and the model's auto-play flow all
 * end in openPlayer. It snapshots the channel list, selects the channel and navigates to the
 * player route. Media-session broadcasts instead step the channel through the model. Each
 * listener, receiver and observer is registered in a DisposableEffect and removed in its
 * onDispose, so none of them outlives the composition. The Scaffold hides the bottom bar on the
 * player route and hosts all five destinations.
 */
package com.example.iptvplayer

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

/**
 * Intent action that marks a launch from a channel notification. takeNotificationUrl checks for it
 * and then clears it.
 */
const val PLAY_CHANNEL_ACTION = "PLAY_CHANNEL_ACTION"

/**
 * The whole UI: the four tabs of the bottom bar and the "player" route. It also carries the
 * app-wide events into the model: auto-play and notification taps open the player, channel
 * changes from the media session step the channel, and the app's background state.
 */
@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
@Composable
fun IptvPlayerApp() {
    val context = LocalContext.current
    // The viewModel() call returns the same instance across recompositions for the current
    // ViewModelStoreOwner, so the factory's context is used only when the model is first created.
    val viewModel: MainViewModel = viewModel(factory = MainViewModelFactory(context))
    val navController = rememberNavController()
    // The order of this list is the order of the bottom bar items.
    val screens = listOf(Screen.BroadcastInfo, Screen.ChannelManagement, Screen.Playlist, Screen.Settings)

    // Copies the channels into currentChannelList before selecting, so previous and next stepping
    // in the player works on a fixed snapshot even if channels changes later. launchSingleTop
    // keeps a second player entry off the stack when the player is already on top.
    fun openPlayer(channel: Channel) {
        viewModel.currentChannelList = viewModel.channels.toList()
        viewModel.selectedChannel = channel
        navController.navigate("player") { launchSingleTop = true }
    }

    // A notification tap starts the activity with the reserved channel's URL; it is played once
    // the channels holding it are loaded.
    var pendingChannelUrl by remember { mutableStateOf(takeNotificationUrl((context as Activity).intent, viewModel)) }
    // Keyed on context, so the listener is registered again only if the activity changes. The
    // casts here and above require the context to be the hosting ComponentActivity.
    DisposableEffect(context) {
        val activity = context as ComponentActivity
        // Only a notification intent sets the pending URL. Any other new intent leaves it
        // unchanged.
        val listener = Consumer<Intent> { intent -> takeNotificationUrl(intent, viewModel)?.let { pendingChannelUrl = it } }
        activity.addOnNewIntentListener(listener)
        onDispose { activity.removeOnNewIntentListener(listener) }
    }
    // Also keyed on the channel count, so a URL that arrives before the channels are loaded is
    // retried once they are. If no channel has that URL, it stays pending.
    LaunchedEffect(pendingChannelUrl, viewModel.channels.size) {
        val url = pendingChannelUrl ?: return@LaunchedEffect
        val channel = viewModel.channels.find { it.url == url } ?: return@LaunchedEffect
        // Cleared before navigating, so the same URL is not opened again when the channel count
        // later changes.
        pendingChannelUrl = null
        openPlayer(channel)
    }

    // Auto-play at launch, emitted by the first load.
    LaunchedEffect(Unit) {
        // The collection runs as long as IptvPlayerApp stays composed and is cancelled when it
        // leaves.
        viewModel.navigateToChannel.collect { openPlayer(it) }
    }

    // Next/previous from the media session (notification, media buttons) change the channel.
    DisposableEffect(context) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // Intents without the direction extra are ignored. The direction string is passed
                // to the model as it is.
                intent.getStringExtra(PlayerService.EXTRA_CHANNEL_DIRECTION)?.let { viewModel.changeChannel(it) }
            }
        }
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
        ContextCompat.registerReceiver(context, receiver, IntentFilter(PlayerService.ACTION_CHANGE_CHANNEL), ContextCompat.RECEIVER_NOT_EXPORTED)
        onDispose { context.unregisterReceiver(receiver) }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // ON_STOP and ON_START mark the activity leaving and regaining visibility. All
                // other lifecycle events are ignored.
                Lifecycle.Event.ON_STOP -> viewModel.onAppGoesToBackground()
                Lifecycle.Event.ON_START -> viewModel.onAppReturnsToForeground()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Follows the system dark setting on each recomposition and uses the Material default colour
    // schemes.
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
        val backStackEntry by navController.currentBackStackEntryAsState()
        // Null before the graph has a destination. In that case the bar is shown with no item
        // selected.
        val currentRoute = backStackEntry?.destination?.route
        Scaffold(
            bottomBar = {
                if (currentRoute != "player") {
                    NavigationBar {
                        screens.forEach { screen ->
                            NavigationBarItem(
                                selected = currentRoute == screen.route,
                                onClick = {
                                    navController.navigate(screen.route) {
                                        // Popping back to the start destination, with its state
                                        // saved, keeps tab switches from piling up entries, so
                                        // back from any tab returns to the playlist.
                                        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                        launchSingleTop = true
                                        // Restores the state that was saved when this tab was last
                                        // left.
                                        restoreState = true
                                    }
                                },
                                icon = { Icon(screen.icon, contentDescription = null) },
                                label = { Text(screen.title) }
                            )
                        }
                    }
                }
            }
        ) { padding ->
            NavHost(navController, startDestination = Screen.Playlist.route, modifier = Modifier.padding(padding)) {
                // All screens share the one model, so the selection and the lists carry across
                // tabs and into the player.
                composable(Screen.BroadcastInfo.route) { BroadcastInfoScreen(navController, viewModel) }
                composable(Screen.ChannelManagement.route) { ChannelManagementScreen(navController, viewModel) }
                composable(Screen.Playlist.route) { PlaylistScreen(navController, viewModel) }
                composable(Screen.Settings.route) { SettingsScreen(navController, viewModel) }
                // The player route has no bottom bar item and is reached only by navigation.
                composable("player") { PlayerScreen(navController, viewModel) }
            }
        }
    }
}

// Marks a notification launch, so auto-play stays off, and hands back the channel URL once.
private fun takeNotificationUrl(intent: Intent?, viewModel: MainViewModel): String? {
    // Any other intent, including a null one, yields null and leaves the model untouched.
    if (intent?.action != PLAY_CHANNEL_ACTION) return null
    // An intent with the action but no URL extra returns null before the launch is marked, so
    // auto-play is not switched off for it.
    val url = intent.getStringExtra("channel_url") ?: return null
    viewModel.setLaunchedFromNotification()
    // Clearing the action makes any later read of this same Intent object return null, so the
    // channel is not opened twice.
    intent.action = null
    return url
}
