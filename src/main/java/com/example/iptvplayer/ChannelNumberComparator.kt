package com.example.iptvplayer

/**
 * This class is a helper for sorting channels based on their numeric channel number.
 * It treats non-numeric channel numbers as very high numbers to ensure they are sorted last.
 */
internal class ChannelNumberComparator : Comparator<Channel> {
    override fun compare(a: Channel, b: Channel): Int {
        // Parse channel numbers to Int, defaulting to a large value if they are not valid numbers
        val aNum = a.channelNumber?.toIntOrNull() ?: Int.MAX_VALUE
        // Null or non-numeric numbers become Int.MAX_VALUE. They sort after every numbered channel
        // and compare equal to each other.
        val bNum = b.channelNumber?.toIntOrNull() ?: Int.MAX_VALUE
        // Compare the integer values to sort numerically
        return aNum.compareTo(bNum)
    }
}
