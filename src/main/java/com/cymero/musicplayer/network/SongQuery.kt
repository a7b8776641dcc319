/*
 * Runs one English song search for a feed query; index is the query's position in the batch and
 * decides whether a tokenKeyForSave is passed.
 */
package com.cymero.musicplayer.network

import com.cymero.musicplayer.models.YouTubeItem

internal suspend fun songQuery(query: String, cookies: String?, index: Int): List<YouTubeItem> {
    // Only the first query (index 0) is cached, under a fixed key.
    return YouTubeRepository.safeQueryEn(query, cookies, tokenKeyForSave = if (index == 0) "home:ALL:songs" else null)
}
