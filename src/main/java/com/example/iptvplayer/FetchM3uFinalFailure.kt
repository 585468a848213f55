/*
 * Puts the model into its final failed-load state: retrying stops, the progress message is
 * cleared, the manual retry button is shown and an error message is set.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.iptvplayer

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class FetchM3uFinalFailure(
    private val model: MainViewModel,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        model.isRetrying = false
        model.retryAttemptMessage = null
        // The start-retry block hides this button again, so the two states stay exclusive.
        model.showManualRetryButton = true
        model.error = "M3U 파일을 불러오는 데 최종 실패했습니다."
        return Unit
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        FetchM3uFinalFailure(model, completion as Continuation<Any?>)

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? =
        (create(scope, completion) as FetchM3uFinalFailure).invokeSuspend(Result.success(Unit))
}
