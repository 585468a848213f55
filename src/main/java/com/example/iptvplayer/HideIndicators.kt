/*
 * Waits half a second, then clears both the volume and brightness indicator flags so both
 * indicators hide; call it from a coroutine.
 */
package com.example.iptvplayer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

class HideIndicators(
    private val showVolumeIndicator: MutableState<Boolean>,
    private val showBrightnessIndicator: MutableState<Boolean>
) {

    suspend fun run() {
        delay(500) // 0.5초 후 표시기 숨김
        showVolumeIndicator.value = false
        showBrightnessIndicator.value = false
    }
}
