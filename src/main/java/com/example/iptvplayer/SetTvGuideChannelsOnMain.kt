package com.example.iptvplayer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This helper function sets the `tvGuideChannels` property of the `MainViewModel` on the main thread.
 *
 * @param model The [MainViewModel] instance to be updated.
 * @param filteredAndSorted The list of channels to set for the TV guide.
 */
internal suspend fun setTvGuideChannelsOnMain(model: MainViewModel, filteredAndSorted: List<Channel>) = withContext(Dispatchers.Main) {
    // The list is built off the main thread, so it is assigned on the main dispatcher.
    model.tvGuideChannels = filteredAndSorted
}
