/*
 * Downloads the whole resource at the given URL and returns it decoded as UTF-8 text.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.iptvplayer

import java.net.URL
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.io.readBytes
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope

internal class FetchM3uContentFirst(
    private val m3uUrl: String,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<String>, Any?> {

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        // The read blocks the calling thread, and malformed-URL or I/O exceptions are not caught,
        // so they reach whoever runs this block.
        return String(URL(m3uUrl).readBytes(), Charsets.UTF_8)
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        FetchM3uContentFirst(m3uUrl, completion as Continuation<Any?>)

    /**
     * The String comes straight back from invoke because the body never suspends.
     */
    override fun invoke(scope: CoroutineScope, completion: Continuation<String>): Any? =
        (create(scope, completion) as FetchM3uContentFirst).invokeSuspend(Result.success(Unit))
}
