/*
 * Searches a genre with one pagination suffix appended to the base query, picked by seed, so
 * different seeds give differently worded searches.
 */
package com.cymero.musicplayer.network

import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.network.YouTubeRepository.safeQueryEn
import com.cymero.musicplayer.network.YouTubeRepository.searchPaginationSuffixes

internal suspend fun loadGenrePrimarySuffixSongs(
    base: String,
    seed: Int,
    cookies: String?
): List<YouTubeItem> {
    // The modulo wraps seed onto the suffix list: with four suffixes, seed 6 picks index 2.
    val suf = searchPaginationSuffixes[seed % searchPaginationSuffixes.size]
    return safeQueryEn("$base $suf", cookies)
}
