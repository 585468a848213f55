/*
 * Draws one entry of the channel column: the channel at the given index, with a height taken from
 * the programme item height token, followed by a divider.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ChannelItemContent(
    private val items: List<Channel>,
    private val viewModel: MainViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        ChannelInfo(
            channel = channel,
            viewModel = viewModel,
            modifier = Modifier.height(TvGuideTokens.programmeItemHeight + 16.dp)
        )
        HorizontalDivider()
    }
}
