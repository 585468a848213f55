/*
 * Maps a list index to the content type that the supplied function computes for that item.
 */
package com.example.iptvplayer

internal class ReservationTypeOf11(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
