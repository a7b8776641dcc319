/*
 * Builds the feed's playlist row. It runs all list queries at once and keeps playlists that have
 * or can be given a thumbnail. It then drops duplicates by playlistKey, lets preferUnseen reorder
 * them against recently shown urls, and returns at most 10.
 */
package com.cymero.musicplayer.network

import com.cymero.musicplayer.models.YouTubeItem
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun loadFeedLists(
    listQueries: List<String>,
    cookies: String?,
    recent: Set<String>
): List<YouTubeItem> = coroutineScope {
    // Queries run concurrently; awaitAll keeps input order, so earlier queries' items survive
    // deduplication.
    listQueries.mapIndexed { index, query ->
        async { listQuery(query, cookies, index) }
    }.awaitAll()
        .flatten()
        .filter { it.isPlaylist }
        .map { YouTubeRepository.ensurePlaylistThumb(it) }
        .filter { it.thumbnail.isNotBlank() }
        .distinctBy { YouTubeRepository.playlistKey(it.url) }
        .let { YouTubeRepository.preferUnseen(it, recent) }
        .take(10)
}
