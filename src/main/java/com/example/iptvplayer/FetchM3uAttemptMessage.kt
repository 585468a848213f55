/*
 * Sets the model's retry message to the first-stage progress text for the given attempt, out of
 * five, when run in a coroutine scope.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.iptvplayer

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class FetchM3uAttemptMessage(
    private val model: MainViewModel,
    private val attempt: Int,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Any failure passed in is rethrown before the model is touched.
        result.getOrThrow()
        model.retryAttemptMessage = "M3U 로딩 시도... (1단계: ${attempt}/5)"
        return Unit
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        FetchM3uAttemptMessage(model, attempt, completion as Continuation<Any?>)

    /**
     * Each call builds a fresh instance bound to the caller's continuation and runs the body at
     * once, returning Unit.
     */
    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? =
        (create(scope, completion) as FetchM3uAttemptMessage).invokeSuspend(Result.success(Unit))
}
