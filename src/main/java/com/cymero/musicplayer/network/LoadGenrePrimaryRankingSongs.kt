/*
 * Searches for a genre's ranking songs by sending base and ranking, joined with one space, through
 * safeQueryEn.
 */
package com.cymero.musicplayer.network

import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.network.YouTubeRepository.safeQueryEn

internal suspend fun loadGenrePrimaryRankingSongs(
    base: String,
    ranking: String,
    cookies: String?,
    tokenKey: String?
): List<YouTubeItem> =
    safeQueryEn("$base $ranking", cookies, tokenKeyForSave = tokenKey)
