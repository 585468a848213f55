/*
 * Runs as a suspend callback that writes a progress status for one EPG source. The status shows
 * the source's zero-based index as a one-based position, out of the number of non-blank EPG URLs
 * in the view model.
 */
package com.example.iptvplayer

import kotlinx.coroutines.CoroutineScope

internal class UpdateEpgNowProgressMessage(
    private val model: MainViewModel,
    private val epgIndex: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The prefix and position are built first, and the total is appended only after the URLs
        // are counted.
        val builder = StringBuilder().append("EPG 갱신 중... (")
            .append(epgIndex + 1)
            .append('/')
        val epgUrls = model.epgUrls
        val collection: MutableCollection<String> = ArrayList<String>()
        // Blank entries are skipped, so the total counts only usable URLs; e.g. index 0 with three
        // non-blank entries ends in "(1/3)".
        for (element in epgUrls) {
            if (!element.isBlank()) {
                collection.add(element)
            }
        }
        model.epgUpdateStatus = builder.append(collection.size)
            .append(')')
            .toString()
    }
}
