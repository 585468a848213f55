/*
 * Maps a list index to the key that the supplied function computes for that item.
 */
package com.example.iptvplayer

internal class ReservationKeyOf2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
