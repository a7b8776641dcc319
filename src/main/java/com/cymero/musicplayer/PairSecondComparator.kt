package com.cymero.musicplayer

/**
 * Orders pairs by their Int second value, lowest first.
 */
class PairSecondComparator : Comparator<Pair<*, Int>> {
    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int =
        compareValues(a.second, b.second)
}
