/*
 * Loads the first feed page by running the song searches and the playlist searches in parallel and
 * returning them as a (songs, lists) pair. Songs are kept only when they pass isSongItem,
 * deduplicated by url, and reordered by preferUnseen against recently shown urls. They are then
 * topped up when short and passed through balanceSongs.
 */
package com.cymero.musicplayer.network

import com.cymero.musicplayer.models.YouTubeItem
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Первая загрузка ленты: песни и подборки параллельно. */
suspend fun loadAllFeedSongsAndLists(
    songQueries: List<String>,
    recent: Set<String>,
    ranking: String,
    cookies: String,
    listQueries: List<String>,
): Pair<List<YouTubeItem>, List<YouTubeItem>> =
    coroutineScope {
        // Songs and lists load as sibling async blocks, so a failure in either cancels the other
        // and is rethrown from coroutineScope.
        val songsDeferred = async {
            // Queries run concurrently with their position passed along, and awaitAll throws if
            // any single query fails.
            val batch = songQueries.mapIndexed { index, q ->
                async { songQuery(q, cookies, index) }
            }.awaitAll().flatten()
            // distinctBy keeps the first copy, so a song from an earlier query wins over the same
            // url from a later one.
            var songs = batch.filter { YouTubeRepository.isSongItem(it, true) }.distinctBy { it.url }
            songs = YouTubeRepository.preferUnseen(songs, recent)
            // Fewer than 8 distinct songs triggers one extra ranked search, and the merged list is
            // deduplicated by url again.
            if (songs.size < 8) {
                // The ranking text is spliced into the query, e.g. ranking "Weekly" gives "Top
                // Music Hits Weekly official audio".
                val extra = YouTubeRepository.safeQueryEn("Top Music Hits $ranking official audio", cookies)
                    .filter { YouTubeRepository.isSongItem(it, true) }
                songs = (songs + extra).distinctBy { it.url }
            }
            // An empty result falls back to one generic search, which may itself come back empty.
            if (songs.isNotEmpty()) YouTubeRepository.balanceSongs(songs) else {
                val fallback = YouTubeRepository.safeQueryEn("song official audio", cookies)
                    .filter { YouTubeRepository.isSongItem(it, true) }
                YouTubeRepository.balanceSongs(fallback)
            }
        }
        val listsDeferred = async {
            loadFeedLists(listQueries, cookies, recent)
        }
        // Awaiting songs first does not serialise the work, since both blocks were already
        // started.
        songsDeferred.await() to listsDeferred.await()
    }
