package com.cymero.musicplayer

/**
 * Every element must be a SeriesDetailActivity.Episode, otherwise compare throws.
 */
class EpisodeNumberComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as SeriesDetailActivity.Episode).number, (b as SeriesDetailActivity.Episode).number)
}
