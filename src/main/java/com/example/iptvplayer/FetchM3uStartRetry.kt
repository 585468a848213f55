/*
 * Puts the model into the retrying state: it sets the retrying flag and a first loading message,
 * hides the manual retry button and clears any earlier error.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.iptvplayer

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class FetchM3uStartRetry(
    private val model: MainViewModel,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        model.isRetrying = true
        model.retryAttemptMessage = "M3U 재생목록 로딩 중..."
        model.showManualRetryButton = false
        // Because the error is cleared here, a message left by an earlier final failure disappears
        // as soon as a new load starts.
        model.error = null
        return Unit
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        FetchM3uStartRetry(model, completion as Continuation<Any?>)

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? =
        (create(scope, completion) as FetchM3uStartRetry).invokeSuspend(Result.success(Unit))
}
