/*
 * Fetches the next page of songs from a saved continuation token or, without one, from page-based
 * queries. Only song items with unique urls are kept, and they are passed through balanceSongs.
 */
package com.cymero.musicplayer.network

import com.cymero.musicplayer.models.YouTubeItem

suspend fun loadAllMoreSongs(
    songToken: String?,
    cookies: String,
    songKey: String,
    page: Int,
): List<YouTubeItem> {
    // A token request that throws gives an empty page, so paging continues without an error.
    val raw = if (!songToken.isNullOrBlank()) {
        try {
            YouTubeRepository.queryInnerTube("", cookies, null, songToken, songKey, true)
        } catch (_: Exception) {
            emptyList()
        }
    } else {
        // Null and blank tokens both take this branch.
        YouTubeRepository.loadMoreSongQueries(page, cookies)
    }
    // Duplicates by url are dropped before balancing.
    return YouTubeRepository.balanceSongs(raw.filter { YouTubeRepository.isSongItem(it) }.distinctBy { it.url })
}
