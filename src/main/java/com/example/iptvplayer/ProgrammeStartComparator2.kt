/*
 * Orders pairs by the Long first element alone; the programme may be null.
 */
package com.example.iptvplayer

import kotlin.comparisons.compareValues

private class ProgrammeStartComparator2 : Comparator<Pair<Long, Programme?>> {
    override fun compare(a: Pair<Long, Programme?>, b: Pair<Long, Programme?>): Int {
        return compareValues(a.first, b.first)
    }
}
