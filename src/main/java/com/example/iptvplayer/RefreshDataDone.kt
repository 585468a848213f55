/*
 * Suspending function with an empty body; calling it has no effect.
 */
package com.example.iptvplayer

internal suspend fun refreshDataDone() {}
