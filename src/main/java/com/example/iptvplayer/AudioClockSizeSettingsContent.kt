/*
 * Renders a five-step slider for the audio clock text size; the slider starts from the view
 * model's stored index, and each change is saved back as an integer index.
 */
package com.example.iptvplayer

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.runtime.Composable
import kotlin.math.roundToInt

class AudioClockSizeSettingsContent(private val viewModel: MainViewModel) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        val valueTextMap = mapOf(0f to "가장 작게", 1f to "작게", 2f to "중간", 3f to "크게", 4f to "가장 크게")
        // The label rounds the slider value first, so 2.4 shows the label for 2; a value with no
        // entry falls back to the middle label.
        SettingsSliderItem(Icons.Default.TextFields, "오디오 시계 크기", "오디오 채널에 표시되는 시간 텍스트의 크기", viewModel.audioClockSizeIndex, { viewModel.saveAudioClockSize(it.toInt()) }, 0f..4f, 3) { valueTextMap[it.roundToInt().toFloat()] ?: "중간" }
    }
}
