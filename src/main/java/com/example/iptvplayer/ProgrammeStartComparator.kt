/*
 * Orders (Long, Programme) pairs by the Long alone; equal values compare as zero.
 */
package com.example.iptvplayer

import kotlin.comparisons.compareValues

private class ProgrammeStartComparator : Comparator<Pair<Long, Programme>> {
    override fun compare(a: Pair<Long, Programme>, b: Pair<Long, Programme>): Int {
        return compareValues(a.first, b.first)
    }
}
