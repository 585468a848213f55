package com.example.iptvplayer

// Orders names by the number before the first '.', names without one go last.
internal class ChannelNameNumberComparator : Comparator<String> {
    override fun compare(name1: String, name2: String): Int {
        // "12. News" gives 12, while "News" gives Int.MAX_VALUE, which sorts it last.
        val num1 = name1.substringBefore('.').trim().toIntOrNull() ?: Int.MAX_VALUE
        val num2 = name2.substringBefore('.').trim().toIntOrNull() ?: Int.MAX_VALUE
        return num1.compareTo(num2)
    }
}
