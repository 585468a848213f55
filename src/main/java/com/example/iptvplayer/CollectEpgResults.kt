package com.example.iptvplayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * This suspend function fetches and parses EPG data from all URLs concurrently.
 * It uses `async` to create a list of asynchronous jobs and `awaitAll` to gather their results.
 *
 * @param scope The [CoroutineScope] to launch the coroutines in.
 * @param model The [MainViewModel] to pass to `fetchEpgJob`.
 * @param isRefresh A boolean indicating if a forced refresh is required.
 * @param playlistToLoad The current [Playlist] being loaded.
 * @param tempEpgDataList The list to store the parsed EPG programme data.
 * @param tempEpgIdMaps The list to store the maps for EPG channel ID normalization.
 * @param tempEpgChannelInfoList The list to store the raw EPG channel information.
 */
internal suspend fun collectEpgResults(
    scope: CoroutineScope,
    model: MainViewModel,
    isRefresh: Boolean,
    playlistToLoad: Playlist,
    tempEpgDataList: MutableList<Map<String, List<Programme>>>,
    tempEpgIdMaps: MutableList<Map<String, String>>,
    tempEpgChannelInfoList: MutableList<Map<String, XmlTvParser.EpgChannelInfo>>
) {
    // Create a list of deferred jobs for each EPG URL
    val results = model.epgUrls.mapIndexed { index, url ->
        scope.async(Dispatchers.IO) {
            // Each source runs concurrently on the IO dispatcher, and its index selects its own
            // cache file.
            fetchEpgJob(url, model, index, isRefresh, playlistToLoad)
        }
    }.awaitAll() // Wait for all jobs to complete and collect results

    // Process the collected results
    results.forEach { epgResult ->
        if (epgResult != null) {
            // awaitAll returns results in input order, so entry i of each list always belongs to
            // epgUrls[i].
            tempEpgDataList.add(epgResult.programmesByChannelId)
            // Names are normalized here so lookups with normalized channel names can match these
            // keys.
            tempEpgIdMaps.add(epgResult.channelIdByName.mapKeys { model.normalizeName(it.key) })
            tempEpgChannelInfoList.add(epgResult.channelInfoById)
        } else {
            // Add empty placeholders if a particular EPG source failed
            tempEpgDataList.add(emptyMap())
            // Placeholders keep all three lists the same length as epgUrls and aligned by index.
            tempEpgIdMaps.add(emptyMap())
            tempEpgChannelInfoList.add(emptyMap())
        }
    }
}
