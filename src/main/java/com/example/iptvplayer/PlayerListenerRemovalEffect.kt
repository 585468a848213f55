/*
 * Detaches the given listener from the media controller when the effect is disposed, so it stops
 * writing screen state after that.
 */
package com.example.iptvplayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.session.MediaController

class PlayerListenerRemovalEffect(
    private val player: MediaController,
    private val listener: PlayerScreenListener
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
