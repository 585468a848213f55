/*
 * Has the same effect as the first fetch: it reads every byte at the URL and decodes them as UTF-8
 * into one String.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.iptvplayer

import java.net.URL
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.io.readBytes
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope

internal class FetchM3uContentSecond(
    private val m3uUrl: String,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<String>, Any?> {

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        // Network and malformed-URL errors are thrown, not caught, so the coroutine running this
        // block sees each failure directly.
        return String(URL(m3uUrl).readBytes(), Charsets.UTF_8)
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        FetchM3uContentSecond(m3uUrl, completion as Continuation<Any?>)

    /**
     * The result String is returned straight from invoke, since no step here suspends.
     */
    override fun invoke(scope: CoroutineScope, completion: Continuation<String>): Any? =
        (create(scope, completion) as FetchM3uContentSecond).invokeSuspend(Result.success(Unit))
}
