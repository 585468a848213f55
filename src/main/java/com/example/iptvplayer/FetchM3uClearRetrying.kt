/*
 * Ends the retry display by clearing the model's retrying flag and progress message, while leaving
 * the error and manual-retry state as they are.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.iptvplayer

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class FetchM3uClearRetrying(
    private val model: MainViewModel,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        model.isRetrying = false
        model.retryAttemptMessage = null
        return Unit
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        FetchM3uClearRetrying(model, completion as Continuation<Any?>)

    /**
     * Each call gets its own instance and continuation, and the body runs synchronously, since
     * nothing in it suspends.
     */
    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? =
        (create(scope, completion) as FetchM3uClearRetrying).invokeSuspend(Result.success(Unit))
}
