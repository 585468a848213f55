/*
 * Sets the model's retry message to the second-stage progress text, which shows the attempt number
 * out of ten and a 30-second spacing.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.iptvplayer

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class FetchM3uIntervalMessage(
    private val model: MainViewModel,
    private val attempt: Int,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        // Only the message changes, and attempt is inserted as given with no range check, so
        // passing 3 reads "3/10".
        model.retryAttemptMessage = "M3U 로딩 시도... (2단계: ${attempt}/10, 30초 간격)"
        return Unit
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        FetchM3uIntervalMessage(model, attempt, completion as Continuation<Any?>)

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? =
        (create(scope, completion) as FetchM3uIntervalMessage).invokeSuspend(Result.success(Unit))
}
