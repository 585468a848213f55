/*
 * Runs as a suspend callback that replaces the view model's EPG update status with a fixed failure
 * text.
 */
package com.example.iptvplayer

import kotlinx.coroutines.CoroutineScope

internal class UpdateEpgNowFailureMessage(
    private val model: MainViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Sets a fixed status text; it carries no EPG index.
        model.epgUpdateStatus = "EPG 갱신 실패."
    }
}
