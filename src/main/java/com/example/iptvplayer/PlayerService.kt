/*
 * Runs playback in a MediaSessionService whose session wraps the shared ExoPlayer from
 * ExoPlayerHelper in a ChannelChangingPlayer. Controllers send items that carry only a channel URL
 * as media ID. The session callback resolves these on a single background thread into playable
 * items, using the cached playlist's channel data where it has a match. A Bluetooth A2DP receiver
 * pauses on disconnect and resumes on reconnect only when it did the pausing. onDestroy releases
 * the session, the shared player and the executor, and unregisters the receiver.
 */
package com.example.iptvplayer

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import kotlinx.coroutines.runBlocking

@UnstableApi
class PlayerService : MediaSessionService() {

    companion object {
        const val ACTION_CHANGE_CHANNEL = "com.example.iptvplayer.ACTION_CHANGE_CHANNEL"
        const val EXTRA_CHANNEL_DIRECTION = "com.example.iptvplayer.EXTRA_CHANNEL_DIRECTION"
        const val DIRECTION_NEXT = "NEXT"
        const val DIRECTION_PREVIOUS = "PREVIOUS"
    }

    private var mediaSession: MediaSession? = null
    /**
     * Set only when the Bluetooth receiver itself paused playback, so a reconnect never starts
     * playback that the user had paused.
     */
    private var wasPausedByBluetoothDisconnect = false

    // Resolving may do blocking network I/O, so it runs off the main thread.
    private val resolveExecutor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor())

    /**
     * Controllers add items with only the channel URL as media ID; each one is resolved into a
     * playable item. Controllers' setMediaItems reaches this through the default onSetMediaItems.
     */
    private val sessionCallback = object : MediaSession.Callback {
        // A released shared player (a restart after an error, or a new retry count) is replaced
        // by a fresh one when a controller connects again.
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
            val realPlayer = ExoPlayerHelper.getPlayer(this@PlayerService)
            // The cast relies on the session player always being a ChannelChangingPlayer, since
            // onCreate and this method are the only places that set it.
            if ((session.player as ChannelChangingPlayer).wrappedPlayer !== realPlayer) {
                // The replacement player needs its own autoplay listener, because the listener
                // added in onCreate stays on the released player.
                realPlayer.addListener(PlayerServiceOnCreateListener(realPlayer, this@PlayerService))
                session.player = ChannelChangingPlayer(realPlayer, this@PlayerService)
            }
            return super.onConnect(session, controller)
        }

        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>
        ): ListenableFuture<MutableList<MediaItem>> {
            return try {
                // The executor has one thread, so concurrent requests are resolved one at a time
                // in the order they were submitted.
                resolveExecutor.submit(Callable { resolveSessionItems(mediaItems) })
            } catch (e: RejectedExecutionException) {
                // After onDestroy has called shutdownNow, submit throws, and the controller gets a
                // failed future instead of an exception.
                Futures.immediateFailedFuture<MutableList<MediaItem>>(e)
            }
        }
    }

    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED) {
                mediaSession?.player?.let { player ->
                    val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
                    when (state) {
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            if (player.isPlaying) {
                                player.pause()
                                wasPausedByBluetoothDisconnect = true
                            }
                        }
                        BluetoothProfile.STATE_CONNECTED -> {
                            if (wasPausedByBluetoothDisconnect) {
                                player.play()
                                wasPausedByBluetoothDisconnect = false
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        val realPlayer = ExoPlayerHelper.getPlayer(this)
        val wrappedPlayer = ChannelChangingPlayer(realPlayer, this)
        val listener = PlayerServiceOnCreateListener(realPlayer, this)
        // The listener is attached before the session exists, so a play request from the first
        // controller can already trigger autoplay.
        realPlayer.addListener(listener)

        mediaSession = MediaSession.Builder(this, wrappedPlayer)
            .setId("iptv_player_session")
            .setCallback(sessionCallback)
            .build()

        val filter = IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
        registerReceiver(bluetoothReceiver, filter)
    }

    override fun onDestroy() {
        mediaSession?.run {
            // The wrapped player is released before the session, then ExoPlayerHelper releases its
            // shared instance. mediaSession is cleared so onGetSession returns null afterwards.
            player.release()
            release()
            mediaSession = null
        }
        ExoPlayerHelper.releasePlayer()
        resolveExecutor.shutdownNow()

        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught so shutdown continues.
            unregisterReceiver(bluetoothReceiver)
        } catch (e: IllegalArgumentException) {
            // Receiver not registered
        }

        super.onDestroy()
    }

    /**
     * Runs on the executor thread, and runBlocking blocks that thread until every item is
     * resolved; the items keep their input order. If any item has neither a URI nor a media ID,
     * require throws and the whole batch fails.
     */
    private fun resolveSessionItems(mediaItems: List<MediaItem>): MutableList<MediaItem> {
        // The cached playlist keeps the M3U DRM attributes, so channels are looked up there first.
        val cachedChannels by lazy {
            ChannelCacheManager.loadChannels(this, AppPreferences(this).getActivePlaylistId() ?: "")
        }
        return runBlocking {
            mediaItems.map { item ->
                // Items that already carry a URI are playable as they are.
                if (item.localConfiguration != null) return@map item
                val url = item.mediaId
                require(url.isNotBlank()) { "Media item has neither URI nor media ID" }
                val channel = cachedChannels?.find { it.url == url } ?: Channel(
                    id = url, name = item.mediaMetadata.artist?.toString() ?: url, logo = null, url = url,
                    channelNumber = null, groupTitle = null, drmScheme = null, drmLicenseUrl = null, drmHeaders = null
                )
                val resolved = resolveMediaItem(channel, item.mediaMetadata)
                // The fallback item has no media ID; the channel URL is kept so controllers can
                // match the current item to the channel.
                if (resolved.mediaId == item.mediaId) resolved else resolved.buildUpon().setMediaId(item.mediaId).build()
            }.toMutableList()
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = mediaSession?.player
        // Playback is stopped only if it was meant to be playing. The service then stops itself
        // once the app's task is swiped away.
        if (player?.playWhenReady == true) {
            player.stop()
        }
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }
}
