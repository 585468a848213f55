/*
 * Resets the model before a load. It marks loading, clears the error, empties the channel and
 * grouping data, rebuilds the three EPG lists with blank entries and turns all retry display state
 * off.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.iptvplayer

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.collections.emptyList
import kotlin.collections.emptyMap
import kotlinx.coroutines.CoroutineScope

internal class LoadDataReset(
    private val model: MainViewModel,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        model.isLoading = true
        model.error = null
        model.channels.clear()
        model.epgDataList.clear()
        model.epgIdMaps.clear()
        model.epgChannelInfoList.clear()
        // The lists are cleared before this step, so each one ends with exactly three empty maps
        // and indices 0 to 2 are valid in all of them. Without the clear, every reset would append
        // three more maps.
        repeat(3) {
            model.epgDataList.add(emptyMap())
            model.epgIdMaps.add(emptyMap())
            model.epgChannelInfoList.add(emptyMap())
        }
        model.groupedChannels.clear()
        model.groupKeys = emptyList()
        model.isRetrying = false
        model.retryAttemptMessage = null
        model.showManualRetryButton = false
        return Unit
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        LoadDataReset(model, completion as Continuation<Any?>)

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? =
        (create(scope, completion) as LoadDataReset).invokeSuspend(Result.success(Unit))
}
