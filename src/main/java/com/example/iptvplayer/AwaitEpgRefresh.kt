/*
 * Suspends until refreshData's job completes; returns immediately without an active playlist.
 */
package com.example.iptvplayer

internal suspend fun MainViewModel.awaitEpgRefresh() {
    if (activePlaylist == null) return
    val epgRefreshJob = refreshData()
    epgRefreshJob.join()
}
