/*
 * Runs as a suspend callback on a coroutine scope and sets the view model's EPG update status to a
 * fixed error text.
 */
package com.example.iptvplayer

import kotlinx.coroutines.CoroutineScope

internal class UpdateEpgNowErrorMessage(
    private val model: MainViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Fixed status text, distinct from the one set in UpdateEpgNowFailureMessage.
        model.epgUpdateStatus = "EPG 갱신 중 오류 발생."
    }
}
