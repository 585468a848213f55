/*
 * Key function that returns null for every channel, whatever its fields.
 */
package com.example.iptvplayer

object ChannelItemDefaultKey : Function1<Channel, Any?> {
    override fun invoke(item: Channel): Any? {
        return null
    }
}
