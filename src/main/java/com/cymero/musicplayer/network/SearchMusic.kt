/*
 * Searches music by running three InnerTube queries in parallel with the saved cookies, the plain
 * query plus two with extra terms appended, then merges them and drops repeated URLs.
 */
package com.cymero.musicplayer.network

import android.content.Context
import com.cymero.musicplayer.models.YouTubeItem
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun searchMusic(query: String, context: Context): List<YouTubeItem> {
    val cleanQuery = query.trim()
    if (cleanQuery.isEmpty()) return emptyList()

    val cookies = YouTubeRepository.getSavedCookies(context)
    val cacheKey = cleanQuery.lowercase(Locale.ROOT)
    // Only the primary query saves a continuation token, under the lowercased query, so the old
    // one is cleared first.
    YouTubeRepository.searchContinuationTokens.remove(cacheKey)

    val result = coroutineScope {
        val primary = async {
            YouTubeRepository.queryInnerTube(query = cleanQuery, cookies = cookies, tokenKeyForSave = cacheKey)
        }
        val artistExpanded = async {
            YouTubeRepository.queryInnerTube(query = "$cleanQuery ახალი სიმღერები ჰიტები", cookies = cookies)
        }
        val playlistExpanded = async {
            YouTubeRepository.queryInnerTube(query = "$cleanQuery მიქსი კრებული playlist", cookies = cookies)
        }

        // awaitAll keeps input order, so primary results come first and win in distinctBy; if one
        // query fails, the others are cancelled.
        awaitAll(primary, artistExpanded, playlistExpanded).flatten()
    }

    return result.distinctBy { it.url }
}
