package com.example.iptvplayer

import androidx.compose.runtime.MutableState

suspend fun updateEpg(
    viewModel: MainViewModel,
    isEpgUpdating: MutableState<Boolean>
) {
    isEpgUpdating.value = true
    val playlist = viewModel.activePlaylist
    if (playlist != null) {
        // Blank URLs are skipped without shifting indices, so each update keeps its slot in
        // epgUrls.
        viewModel.epgUrls.forEachIndexed { index, url ->
            if (url.isNotBlank()) {
                viewModel.updateEpgNow(playlist, index)
            }
        }
    }
    isEpgUpdating.value = false
}
