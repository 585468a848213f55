package com.example.iptvplayer

/**
 * This suspend function filters channels to only include those with EPG data, then sorts them by channel number.
 * The final list is posted back to the main thread to update the view model.
 *
 * @param model The [MainViewModel] instance to be updated.
 */
internal suspend fun filterAndSortChannels(model: MainViewModel) {
    // Get the filtered list from all channels in the view model
    val allChannels = model.channels
    // Channels with null or empty EPG are dropped. The stable sort then keeps unnumbered channels
    // in this order.
    val filteredChannels = allChannels.filter { model.getEpgForChannel(it)?.isNotEmpty() == true }
    // Sort the list by channel number using the custom comparator
    val filteredAndSorted = filteredChannels.sortedWith(ChannelNumberComparator())
    // Post the final list to the main thread
    setTvGuideChannelsOnMain(model, filteredAndSorted)
}
