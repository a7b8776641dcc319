package com.cymero.musicplayer

/**
 * Orders episodes by their number, lowest first.
 */
class EpisodeNumberComparator : Comparator<SeriesDetailActivity.Episode> {
    override fun compare(a: SeriesDetailActivity.Episode, b: SeriesDetailActivity.Episode): Int =
        compareValues(a.number, b.number)
}
