/*
 * Turns a per-channel content-type function into an index lookup that reads the channel at that
 * position of items.
 */
package com.example.iptvplayer

class ChannelItemContentType(
    private val contentType: (Channel) -> Any?,
    private val items: List<Channel>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
