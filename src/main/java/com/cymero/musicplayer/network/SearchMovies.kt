/*
 * Runs a movie search through YouTubeRepository.queryInnerTube, either fresh or resumed from a
 * saved continuation token, and keeps only single-video watch links with repeated video ids
 * dropped.
 */
package com.cymero.musicplayer.network

import com.cymero.musicplayer.models.YouTubeItem

suspend fun searchMovies(query: String, hl: String, more: Boolean, gl: String = ""): List<YouTubeItem> {
    val cleanQuery = query.trim()
    if (cleanQuery.isEmpty()) return emptyList()

    // The key holds hl and the trimmed query, so a token resumes only the same query in the same
    // language.
    val continuationKey = "movies:$hl:$cleanQuery"
    val continuationToken = if (more) {
        YouTubeRepository.searchContinuationTokens[continuationKey]
    } else {
        null
    }
    if (!more) {
        YouTubeRepository.searchContinuationTokens.remove(continuationKey)
    }

    // When more is true but no token was saved, this falls back to a fresh search.
    val fetched = if (!continuationToken.isNullOrBlank()) {
        YouTubeRepository.queryInnerTube(
            query = "",
            hl = hl,
            gl = gl,
            continuationToken = continuationToken,
            tokenKeyForSave = continuationKey
        )
    } else {
        YouTubeRepository.queryInnerTube(
            query = cleanQuery,
            hl = hl,
            gl = gl,
            tokenKeyForSave = continuationKey
        )
    }

    return fetched
        .filter { !it.isPlaylist && it.url.contains("watch?v=") }
        .distinctBy { it.url.substringAfter("v=").substringBefore("&") }
}
