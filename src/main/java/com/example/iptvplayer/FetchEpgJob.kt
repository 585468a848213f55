package com.example.iptvplayer

/**
 * This suspend function fetches and parses the EPG data from a single URL.
 * It handles cache management and returns the parsed EPG result.
 *
 * @param url The EPG URL to fetch.
 * @param model The [MainViewModel] to access context and parsing logic.
 * @param index The index of the EPG URL, used for managing cache files.
 * @param isRefresh A boolean indicating if a forced refresh from the network is required.
 * @param playlistToLoad The current [Playlist] being loaded.
 * @return An [XmlTvParser.EpgResult] if successful, or null if the EPG data could not be fetched or parsed.
 */
internal suspend fun fetchEpgJob(
    url: String,
    model: MainViewModel,
    index: Int,
    isRefresh: Boolean,
    playlistToLoad: Playlist
): XmlTvParser.EpgResult? {
    // A blank URL yields null, which the caller turns into empty placeholders for this index.
    if (url.isBlank()) return null
    // Any failure becomes null, so one broken source never stops the other sources from loading.
    return try {
        // Get EPG file from cache or download it
        val epgFile = EpgCacheManager.getEpgFile(model.context, index)
        if (isRefresh || !epgFile.exists()) {
            // A refresh, or a missing cache file, fetches this source before parsing.
            model.updateEpgNow(playlistToLoad, index)
        }
        // If the file exists, parse it and return the result
        if (epgFile.exists()) {
            // The stream is closed even if parsing throws.
            epgFile.inputStream().use { model.parseEpgData(it) }
        } else {
            null
        }
    } catch (e: Exception) {
        // Catch and ignore any errors during the process
        null
    }
}
