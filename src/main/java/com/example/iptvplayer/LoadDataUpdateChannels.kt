/*
 * Passes a channel list to the model's updateChannelLists, reading it from a shared reference cell
 * when the block runs.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.iptvplayer

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class LoadDataUpdateChannels(
    private val model: MainViewModel,
    private val loadedChannels: Ref.ObjectRef<List<Channel>?>,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        // The cell is read at run time, not when the block is built, so it must already be filled.
        // A null element throws NullPointerException.
        model.updateChannelLists(loadedChannels.element!!)
        return Unit
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        LoadDataUpdateChannels(model, loadedChannels, completion as Continuation<Any?>)

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? =
        (create(scope, completion) as LoadDataUpdateChannels).invokeSuspend(Result.success(Unit))
}
