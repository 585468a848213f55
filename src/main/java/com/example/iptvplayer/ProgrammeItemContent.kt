/*
 * Draws one entry of the programme grid: the guide programmes for the channel at the given index,
 * laid out from timelineStart, followed by a divider.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

class ProgrammeItemContent(
    private val items: List<Channel>,
    private val navController: NavController,
    private val viewModel: MainViewModel,
    private val timelineStart: Long
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        SingleChannelProgrammeRow(
            navController,
            viewModel.getEpgForChannel(channel) ?: emptyList<Programme>(),
            timelineStart,
            viewModel,
            channel
        )
        HorizontalDivider()
    }
}
