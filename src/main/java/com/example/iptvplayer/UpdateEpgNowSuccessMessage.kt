/*
 * Runs as a suspend callback after a successful EPG update: it refreshes the view model's last
 * update time from preferences and sets a success status naming the source.
 */
package com.example.iptvplayer

import kotlinx.coroutines.CoroutineScope

internal class UpdateEpgNowSuccessMessage(
    private val model: MainViewModel,
    private val epgIndex: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Reads the time back from prefs; the index is shown one-based.
        model.lastEpgUpdateTime = model.prefs.getLastEpgUpdateTime()
        model.epgUpdateStatus =
            "EPG 갱신 성공! (" + (epgIndex + 1) + ")"
    }
}
