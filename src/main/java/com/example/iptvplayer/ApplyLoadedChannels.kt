package com.example.iptvplayer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This suspend function updates the view model's channel list from a loaded list of channels on the main thread.
 *
 * @param model The [MainViewModel] instance to be updated.
 * @param loadedChannels The list of [Channel] objects to apply.
 */
internal suspend fun applyLoadedChannels(model: MainViewModel, loadedChannels: List<Channel>) = withContext(Dispatchers.Main) {
    // Switching to the main dispatcher keeps the view model's channel lists changing only on the
    // UI thread.
    model.updateChannelLists(loadedChannels)
}
