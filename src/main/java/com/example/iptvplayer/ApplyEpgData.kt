package com.example.iptvplayer

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * This helper function applies the fetched EPG data to the `MainViewModel` and increments the data version.
 * It then launches a new coroutine to filter and sort channels.
 *
 * @param model The [MainViewModel] instance to be updated.
 * @param tempEpgDataList The list of parsed EPG programme data.
 * @param tempEpgIdMaps The list of normalized EPG ID maps.
 * @param tempEpgChannelInfoList The list of raw EPG channel information.
 * @return The new [Job] that was launched to filter and sort channels.
 */
internal fun applyEpgData(
    model: MainViewModel,
    tempEpgDataList: List<Map<String, List<Programme>>>,
    tempEpgIdMaps: List<Map<String, String>>,
    tempEpgChannelInfoList: List<Map<String, XmlTvParser.EpgChannelInfo>>
): Job {
    // All three lists are refilled together, so index i in each still refers to the same EPG
    // source.
    model.epgDataList.clear()
    model.epgDataList.addAll(tempEpgDataList)

    model.epgIdMaps.clear()
    model.epgIdMaps.addAll(tempEpgIdMaps)

    model.epgChannelInfoList.clear()
    model.epgChannelInfoList.addAll(tempEpgChannelInfoList)

    // The version is bumped only after all three lists are refilled, so anything reacting to it
    // sees them complete.
    model.epgDataVersion++ // 트리거

    // After applying and incrementing the version, launch a coroutine to update the filtered list.
    return model.viewModelScope.launch(Dispatchers.Default) {
        // This runs after the lists are filled because it reads EPG through getEpgForChannel.
        filterAndSortChannels(model)
    }
}
