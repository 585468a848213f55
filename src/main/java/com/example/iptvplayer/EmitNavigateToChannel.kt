/*
 * Publishes the channel to play through the _navigateToChannel emitter.
 */
package com.example.iptvplayer

internal suspend fun MainViewModel.emitNavigateToChannel(channelToPlay: Channel) {
    _navigateToChannel.emit(channelToPlay)
}
