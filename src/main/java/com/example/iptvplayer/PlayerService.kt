package com.example.iptvplayer

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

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
     * Set only when a disconnect paused active playback, so reconnecting resumes only what this
     * receiver paused.
     */
    private var wasPausedByBluetoothDisconnect = false

    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED) {
                mediaSession?.player?.let { player ->
                    val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
                    // A missing state extra is read as disconnected.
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
        // The session exposes the wrapper, while the listener works on the real player.
        val wrappedPlayer = ChannelChangingPlayer(realPlayer, this)
        val listener = PlayerServiceOnCreateListener(realPlayer, this)
        realPlayer.addListener(listener)

        mediaSession = MediaSession.Builder(this, wrappedPlayer).setId("iptv_player_session").build()

        val filter = IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
        registerReceiver(bluetoothReceiver, filter)
    }

    override fun onDestroy() {
        mediaSession?.run {
            // Releases the session's player, the wrapper, before the session itself.
            player.release()
            release()
            mediaSession = null
        }
        ExoPlayerHelper.releasePlayer()

        try {
            unregisterReceiver(bluetoothReceiver)
        } catch (e: IllegalArgumentException) {
            // Receiver not registered
        }

        super.onDestroy()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = mediaSession?.player
        // On task removal playback is stopped only if it was meant to be playing; the service
        // stops itself either way.
        if (player?.playWhenReady == true) {
            player.stop()
        }
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }
}
