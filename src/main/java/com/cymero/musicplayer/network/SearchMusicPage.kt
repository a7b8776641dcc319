/*
 * Runs one page of a music search on the IO dispatcher by launching two or three concurrent
 * queryInnerTube calls and merging their results in order. The two suffix queries change with the
 * page number. A third query is added only when a continuation token is saved under the lowercased
 * query; it goes first and passes that key as tokenKeyForSave. After all calls finish, items are
 * deduplicated by URL, keeping the first occurrence.
 */
package com.cymero.musicplayer.network

import android.content.Context
import com.cymero.musicplayer.models.YouTubeItem
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Pretraga jedne strane: spaja rezultate sačuvanog continuation tokena (ako postoji)
 * i dva upita sa sufiksima, bez duplikata po URL-u.
 */
suspend fun YouTubeRepository.searchMusicPage(
    query: String,
    context: Context,
    page: Int
): List<YouTubeItem> = withContext(Dispatchers.IO) {
    val normalized = query.trim()
    // A blank or whitespace-only query returns an empty list without any network call.
    if (normalized.isEmpty()) return@withContext emptyList()

    val cookies = getSavedCookies(context)

    // Lowercasing lets "Rock" and "rock" share one stored continuation token.
    val key = normalized.lowercase()
    val continuationToken = searchContinuationTokens[key]

    // Svaka strana koristi različit par sufiksa.
    val si = (page * 2) % searchPaginationSuffixes.size
    // For example, with four suffixes, page 1 uses indices 2 and 3, and page 2 wraps back to 0 and
    // 1.
    val sj = (page * 2 + 1) % searchPaginationSuffixes.size
    val suffix1 = searchPaginationSuffixes[si]
    val suffix2 = searchPaginationSuffixes[sj]
    // This value cycles through six values: page 0 gives 2026, page 5 gives 2021, and page 6 gives
    // 2026 again.
    val yearBias = 2026 - (page % 6)

    val merged = coroutineScope {
        val jobs = mutableListOf<Deferred<List<YouTubeItem>>>(
            async {
                queryInnerTube(
                    query = normalized + suffix1,
                    cookies = cookies,
                    continuationToken = null,
                    tokenKeyForSave = null,
                    strictMusicFilter = false
                )
            },
            async {
                queryInnerTube(
                    query = "$normalized $suffix2$yearBias",
                    cookies = cookies,
                    continuationToken = null,
                    tokenKeyForSave = null,
                    strictMusicFilter = false
                )
            }
        )

        // Nastavak sa sačuvanim tokenom ide na početak liste.
        if (!continuationToken.isNullOrBlank()) {
            // Inserting at index 0 makes awaitAll return the continuation results first, so they
            // win the URL deduplication below.
            jobs.add(0, async {
                queryInnerTube(
                    query = normalized,
                    cookies = cookies,
                    continuationToken = continuationToken,
                    tokenKeyForSave = key,
                    strictMusicFilter = false
                )
            })
        }

        jobs.awaitAll().flatten()
    }

    val seen = HashSet<String>()
    val result = ArrayList<YouTubeItem>()

    for (item in merged) {
        // Because add returns false for a URL already seen, only the earliest item in merged order
        // is kept.
        if (seen.add(item.url)) {
            result += item
        }
    }

    result
}
