/*
 * Uses the wrapped comparator first; on a tie, falls back to natural String ordering.
 */
package com.example.iptvplayer

internal class ThenByComparator(private val first: Comparator<String>) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val firstResult = first.compare(a, b)
        if (firstResult != 0) return firstResult
        return a.compareTo(b)
    }
}
