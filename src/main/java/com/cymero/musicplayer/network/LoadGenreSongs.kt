/*
 * Builds the song list for a genre page from a primary batch plus, on first pages, results from
 * boost queries. The primary batch comes from a saved continuation token when one is given, from
 * two concurrent loads on page 1 or below, or from a suffixed search on later pages. Both are
 * combined, filtered to song items that match the category, de-duplicated by URL and passed to
 * preferUnseen, and balanceSongs runs only on first pages.
 */
package com.cymero.musicplayer.network

import android.content.Context
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.network.YouTubeRepository.balanceSongs
import com.cymero.musicplayer.network.YouTubeRepository.genreBoostQueries
import com.cymero.musicplayer.network.YouTubeRepository.isSongItem
import com.cymero.musicplayer.network.YouTubeRepository.matchesGenre
import com.cymero.musicplayer.network.YouTubeRepository.pickRotated
import com.cymero.musicplayer.network.YouTubeRepository.preferUnseen
import com.cymero.musicplayer.network.YouTubeRepository.queryInnerTube
import com.cymero.musicplayer.network.YouTubeRepository.recentShownUrls
import com.cymero.musicplayer.network.YouTubeRepository.safeQueryEn
import com.cymero.musicplayer.network.YouTubeRepository.searchPaginationSuffixes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.loadGenreSongs(
    songToken: String?,
    cookies: String,
    songKey: String,
    page: Int,
    base: String,
    category: HomeCategory,
    seed: Int,
    rotate: Boolean,
    context: Context,
    ranking: String,
): List<YouTubeItem> {
    // A non-blank token wins over page, so a continuation is fetched even on page 1, and the query
    // text is left empty.
    val primary = if (!songToken.isNullOrBlank()) {
        try {
            queryInnerTube(
                query = "",
                cookies = cookies,
                continuationToken = songToken,
                tokenKeyForSave = songKey,
                hl = "en",
                gl = "US",
            )
        } catch (_: Exception) {
            // A failed continuation fetch leaves the primary batch empty instead of failing the
            // whole load.
            emptyList()
        }
    } else if (page <= 1) {
        // Both loads run concurrently in the caller's scope, and their results are concatenated
        // with ranking results first.
        listOf(
            async { loadGenrePrimaryRankingSongs(base, ranking, cookies, songKey) },
            async { loadGenrePrimarySuffixSongs(base, seed, cookies) },
        ).awaitAll().flatten()
    } else {
        // The suffix cycles with page: with 4 suffixes, page 6 picks index 2. Appending the page
        // number keeps each page's query distinct.
        val extra = searchPaginationSuffixes[page % searchPaginationSuffixes.size]
        safeQueryEn("$base $extra $page", cookies, tokenKeyForSave = songKey)
    }

    val boost = if (page > 1) emptyList() else {
        val variants = genreBoostQueries[category].orEmpty()
        if (variants.isEmpty()) emptyList() else {
            // At most four variants are used, chosen by seed; a category with 2 variants runs 2
            // queries.
            val boostQueries = pickRotated(variants, seed, minOf(4, variants.size))
            boostQueries.map { query -> async { loadGenreBoostSongs(query, cookies) } }
                .awaitAll()
                .flatten()
        }
    }
    val recent = if (rotate && page <= 1) recentShownUrls(context) else emptySet()
    // distinctBy keeps the first item for each URL, so primary results win over duplicate boost
    // results.
    val merged = (primary + boost)
        .filter { isSongItem(it, allowLongMix = false) && matchesGenre(category, it) }
        .distinctBy { it.url }
    val processed = preferUnseen(merged, recent)
    return if (page <= 1) balanceSongs(processed) else processed
}
