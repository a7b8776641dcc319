package com.cymero.musicplayer

/**
 * Elements must be Pairs whose second is an Int; anything else fails the cast.
 */
class PairSecondComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as Pair<*, *>).second as Int, (b as Pair<*, *>).second as Int)
}
