package com.example.iptvplayer

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

// Keeps the channel list in step with the programme list while the programme list is being scrolled.
class ChannelsFollowProgrammes(
    private val programsListState: LazyListState,
    private val channelListState: LazyListState
) : FlowCollector<Int> {
    /**
     * The value is a pixel offset within the first visible programme row; the channel list takes
     * the same index and offset.
     */
    override suspend fun emit(value: Int) {
        // The channel list follows only while the programme list itself is scrolling.
        if (programsListState.isScrollInProgress) {
            channelListState.scrollToItem(programsListState.firstVisibleItemIndex, value)
        }
    }
}
