package com.example.iptvplayer

// Default for items without a key or content type: none
internal object ReservationItemNullKey5 : (Any?) -> Nothing? {
    /**
     * Ignores the item and returns null for every input, null included.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
