package com.example.iptvplayer

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

// Keeps the programme list in step with the channel list while the channel list is being scrolled.
class ProgrammesFollowChannels(
    private val channelListState: LazyListState,
    private val programsListState: LazyListState
) : FlowCollector<Int> {
    /**
     * The value is a pixel offset within the first visible channel row; the programme list takes
     * the same index and offset.
     */
    override suspend fun emit(value: Int) {
        // The programme list follows only while the channel list itself is scrolling.
        if (channelListState.isScrollInProgress) {
            programsListState.scrollToItem(channelListState.firstVisibleItemIndex, value)
        }
    }
}
