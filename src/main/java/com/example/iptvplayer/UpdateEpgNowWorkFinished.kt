/*
 * Works as a suspend predicate that says whether a WorkManager job's info shows a finished state
 * (succeeded, failed or cancelled).
 */
package com.example.iptvplayer

import androidx.work.WorkInfo

internal class UpdateEpgNowWorkFinished : suspend (WorkInfo?) -> Boolean {
    override suspend fun invoke(info: WorkInfo?): Boolean {
        val state = info?.state
        // A null info or a null state counts as not finished.
        return state != null && state.isFinished
    }
}
