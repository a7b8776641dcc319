/*
 * Fetches the next page of playlist results, either by following a saved continuation token or by
 * running a fresh search built from the page number. Only playlist items are kept.
 */
package com.cymero.musicplayer.network

import com.cymero.musicplayer.models.YouTubeItem

suspend fun loadAllMoreLists(
    listToken: String?,
    cookies: String,
    listKey: String,
    bases: List<String>,
    page: Int,
): List<YouTubeItem> {
    // A continuation token takes priority, and a failed token request yields no playlists instead
    // of an error.
    val raw = if (!listToken.isNullOrBlank()) {
        try {
            YouTubeRepository.queryInnerTube("", cookies, null, listToken, listKey)
        } catch (_: Exception) {
            emptyList()
        }
    } else {
        // Page cycles both lists by remainder, e.g. page 5 with 3 bases picks bases[2], so bases
        // must not be empty.
        val q = bases[page % bases.size] + " " +
            YouTubeRepository.playlistRankingVariants[page % YouTubeRepository.playlistRankingVariants.size]
        // The same listKey goes to both the token request and this search, so both paths share one
        // key.
        YouTubeRepository.safeQuery(q, cookies, params = "EgIQAw==", tokenKeyForSave = listKey)
    }
    return raw.filter { it.isPlaylist }
}
