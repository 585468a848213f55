/*
 * Starts playback when play is requested but the player has no item. It picks the saved auto-play
 * channel URL, or the last played one if that is blank. The item is set on the ExoPlayer directly,
 * so it never goes through the session's onAddMediaItems resolution.
 */
package com.example.iptvplayer

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer

@UnstableApi
class PlayerServiceOnCreateListener(
    private val player: ExoPlayer,
    private val service: PlayerService
) : Player.Listener {

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        if (playWhenReady && player.currentMediaItem == null) {
            val prefs = AppPreferences(service)
            val urlToPlay = prefs.getAutoPlayChannelUrl().takeIf { !it.isNullOrBlank() }
                ?: prefs.getLastPlayedChannelUrl()

            // If both saved URLs are blank, nothing is loaded and the play request has no effect.
            if (!urlToPlay.isNullOrBlank()) {
                val mediaItem = MediaItem.fromUri(urlToPlay)
                player.setMediaItem(mediaItem)
                player.prepare()
            }
        }
    }
}
