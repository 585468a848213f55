package com.example.iptvplayer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This suspend function updates the view model's error state with a localized message when an error occurs during data processing on the main thread.
 *
 * @param model The [MainViewModel] instance to be updated.
 * @param e The [Exception] that caused the error.
 */
internal suspend fun reportLoadError(model: MainViewModel, e: Exception) = withContext(Dispatchers.Main) {
    // A null localizedMessage is interpolated as the text "null" after the prefix.
    model.error = "데이터 처리 중 오류 발생: ${e.localizedMessage}"
}
