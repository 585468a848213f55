/*
 * Clears both the loading and retrying flags once a load ends.
 */
package com.example.iptvplayer

internal suspend fun MainViewModel.finishLoading() {
    isLoading = false
    isRetrying = false
}
