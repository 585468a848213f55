/*
 * Key function that ignores its argument and always returns null.
 */
package com.example.iptvplayer

object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(any: Any?): Nothing? = null
}
