/*
 * Fetches genre boost songs by passing the query unchanged to safeQueryEn with the given cookies.
 */
package com.cymero.musicplayer.network

import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.network.YouTubeRepository.safeQueryEn

internal suspend fun loadGenreBoostSongs(q: String, cookies: String?): List<YouTubeItem> =
    safeQueryEn(q, cookies)
