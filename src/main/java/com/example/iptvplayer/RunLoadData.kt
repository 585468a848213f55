/*
 * Loads a playlist's channels and EPG, moving to the main dispatcher to apply results. Channels
 * come from the per-playlist cache unless refreshing or the cache misses; otherwise the M3U is
 * downloaded, parsed and cached. EPG results are collected inside a coroutineScope and applied in
 * one step, then auto-play is considered once.
 */
package com.example.iptvplayer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.runLoadData(isRefresh: Boolean, playlistToLoad: Playlist) {
    var channelsToProcess: List<Channel>? = null

    // Runs the LoadDataReset step on the main dispatcher before any source is tried.
    withContext(Dispatchers.Main, step(LoadDataReset(this, null)))

    // A refresh skips the cache; a null cache result falls through to the download.
    if (!isRefresh) {
        channelsToProcess = ChannelCacheManager.loadChannels(context, playlistToLoad.id)
        if (channelsToProcess != null) {
            withContext(Dispatchers.Main) {
                applyLoadedChannels(this@runLoadData, channelsToProcess)
            }
        }
    }

    // A null M3U leaves channelsToProcess null, which skips EPG and auto-play.
    if (channelsToProcess == null) {
        try {
            val m3u = fetchM3uContent(playlistToLoad.m3uUrl)
            if (m3u != null) {
                val parsedChannels = M3uParser.parse(m3u)
                channelsToProcess = parsedChannels
                // Saved before applying, so a later non-refresh load can skip the download.
                ChannelCacheManager.saveChannels(context, playlistToLoad.id, parsedChannels)
                withContext(Dispatchers.Main) {
                    applyLoadedChannels(this@runLoadData, parsedChannels)
                }
            }
        } catch (e: Exception) {
            // Only the first error is reported; an existing error is kept.
            if (error == null) {
                withContext(Dispatchers.Main) {
                    reportLoadError(this@runLoadData, e)
                }
            }
        }
    }

    if (channelsToProcess != null) {
        val tempEpgDataList: MutableList<Map<String, List<Programme>>> = ArrayList()
        val tempEpgIdMaps: MutableList<Map<String, String>> = ArrayList()
        val tempEpgChannelInfoList: MutableList<Map<String, XmlTvParser.EpgChannelInfo>> = ArrayList()

        // coroutineScope waits for every child launched here before the lists are read.
        coroutineScope {
            collectEpgResults(this, this@runLoadData, isRefresh, playlistToLoad, tempEpgDataList, tempEpgIdMaps, tempEpgChannelInfoList)
        }

        withContext(Dispatchers.Main) {
            applyEpgData(this@runLoadData, tempEpgDataList, tempEpgIdMaps, tempEpgChannelInfoList)
        }

        // Auto-play is only considered on the first load.
        if (!initialLoadAttempted) {
            // Set before the checks, so a declined auto-play is not retried on later loads.
            initialLoadAttempted = true
            if (isAutoPlayEnabled && !autoPlayChannelUrl.isNullOrBlank() && !isLaunchedFromNotification) {
                if (checkAutoPlayCondition()) {
                    // Matches by URL; if the channel is no longer listed, nothing is emitted.
                    val channelToPlay = channels.find { it.url == autoPlayChannelUrl }
                    if (channelToPlay != null) {
                        withContext(Dispatchers.Main) {
                            emitNavigateToChannel(channelToPlay)
                        }
                    }
                }
            }
        }
    }

    // Reached whether or not channels loaded.
    withContext(Dispatchers.Main) {
        finishLoading()
    }
}
