/*
 * Builds one playlist search query for a slot index and runs it through safeQuery with a fixed
 * parameter string.
 */
package com.cymero.musicplayer.network

import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.network.YouTubeRepository.playlistRankingVariants
import com.cymero.musicplayer.network.YouTubeRepository.safeQuery

internal suspend fun loadListsResult(
    index: Int,
    base: String,
    popular: String,
    seed: Int,
    page: Int,
    cookies: String,
    key: String,
): List<YouTubeItem> {
    // Slot 0 uses the popular term. Other slots pick a variant with (seed + index) modulo size:
    // seed 5, index 2 and 4 variants gives variant 3.
    val query = if (index == 0) {
        "$base $popular"
    } else {
        "$base ${playlistRankingVariants[(seed + index) % playlistRankingVariants.size]}"
    }
    val pagedQuery = if (page <= 1) query else "$query $page"
    // Only slot 0 passes the key as continuation.
    val cont = if (index == 0) key else null
    return safeQuery(pagedQuery, cookies, "EgIQAw==", cont)
}
