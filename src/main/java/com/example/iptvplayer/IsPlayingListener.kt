/*
 * A player listener that copies each isPlaying change into a produceState value, so composables
 * can observe playback.
 */
package com.example.iptvplayer

import androidx.compose.runtime.ProduceStateScope
import androidx.media3.common.Player

class IsPlayingListener(private val scope: ProduceStateScope<Boolean>) :
    Player.Listener {

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        scope.value = isPlaying
    }
}
