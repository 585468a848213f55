/*
 * Holds the suspended state of the model's fetchM3uWithRetry between suspension points: a step
 * label, the last result and saved local values.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.iptvplayer

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class FetchM3uRetryContinuation(
    private val model: MainViewModel,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var label: Int = 0
    var result: Result<Any?> = Result.success(null)
    var savedRef0: Any? = null
    var savedRef1: Any? = null
    var savedRef2: Any? = null
    var savedInt0: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit flags this as a resumption. For example, label 2 becomes Int.MIN_VALUE or
        // 2, and the low bits still hold the step.
        this.label = label or Int.MIN_VALUE
        // Re-enters the suspend function with this continuation; the URL is not read on resumption
        @Suppress("UNCHECKED_CAST")
        return (model::fetchM3uWithRetry as (String?, Continuation<Any?>) -> Any?)(null, this)
    }
}
