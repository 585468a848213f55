/*
 * Emits a Unit signal through _restartPlayerRequest to ask for a player restart.
 */
package com.example.iptvplayer

internal suspend fun MainViewModel.emitPlayerRestartRequest() {
    _restartPlayerRequest.emit(Unit)
}
