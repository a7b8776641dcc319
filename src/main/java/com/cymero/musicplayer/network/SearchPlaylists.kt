/*
 * Searches playlists on the IO dispatcher, skipping blank queries and keeping only playlist items.
 */
package com.cymero.musicplayer.network

import com.cymero.musicplayer.models.YouTubeItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun YouTubeRepository.searchPlaylists(query: String, hl: String, gl: String): List<YouTubeItem> =
    withContext(Dispatchers.IO) {
        val normalized = query.trim()
        if (normalized.isEmpty()) return@withContext emptyList()

        queryInnerTube(normalized, params = "EgIQAw==", hl = hl, gl = gl)
            .filter { it.isPlaylist }
            .distinctBy { it.url.substringAfter("list=").substringBefore("&") }
    }
