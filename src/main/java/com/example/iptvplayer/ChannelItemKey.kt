/*
 * Looks up the channel at an index and applies the supplied key function.
 */
package com.example.iptvplayer

class ChannelItemKey(
    private val key: (Channel) -> Any?,
    private val items: List<Channel>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
