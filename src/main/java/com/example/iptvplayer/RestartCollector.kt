/*
 * On each emitted signal, releases and clears the current media controller, releases the shared
 * player, waits 50 ms, and then increments the restart key so that anything keyed on it sees a new
 * value.
 */
package com.example.iptvplayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

class RestartCollector(
    private val controllerState: MutableState<MediaController?>,
    private val restartKey: MutableIntState
) :
    FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        controllerState.value?.release()
        controllerState.value = null
        ExoPlayerHelper.releasePlayer()
        delay(50)
        restartKey.intValue++
    }
}
