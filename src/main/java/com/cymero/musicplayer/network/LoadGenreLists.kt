/*
 * Loads the playlist tiles for one genre category page, separately from its songs. A saved
 * continuation token is followed when present. Otherwise a genre search runs, and on the first
 * page one extra discovery search is chosen from seed. Results are kept only if they are playlists
 * matching the category with a usable cover. They are then deduplicated by playlistKey, reordered
 * by preferUnseen and capped at 8.
 */
package com.cymero.musicplayer.network

import android.content.Context
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.network.YouTubeRepository.ensurePlaylistThumb
import com.cymero.musicplayer.network.YouTubeRepository.matchesGenre
import com.cymero.musicplayer.network.YouTubeRepository.playlistKey
import com.cymero.musicplayer.network.YouTubeRepository.playlistRankingVariants
import com.cymero.musicplayer.network.YouTubeRepository.preferUnseen
import com.cymero.musicplayer.network.YouTubeRepository.queryInnerTube
import com.cymero.musicplayer.network.YouTubeRepository.recentShownUrls
import com.cymero.musicplayer.network.YouTubeRepository.safeQueryEn

/**
 * Идёт отдельно от песен: ctoken или запросы, при page<=1 ещё лёгкий буст.
 */
internal suspend fun loadGenreLists(
    session: Boolean,
    page: Int,
    context: Context,
    listCtoken: String?,
    cookies: String?,
    listTokenKey: String?,
    listDiscoveryBases: List<String>,
    seed: Int,
    listQuery: String,
    category: HomeCategory
): List<YouTubeItem> {
    // Recently shown URLs are read only on the first page of a session; otherwise the set is empty
    // and preferUnseen has nothing to push back.
    val recentPl: Set<String> = if (session && page <= 1) recentShownUrls(context) else emptySet()
    // A non-blank continuation token replaces the search entirely, whatever the page number.
    val mainL: List<YouTubeItem> = if (!listCtoken.isNullOrBlank()) {
        // Any failure loading the continuation gives no playlists instead of failing the caller.
        try {
            queryInnerTube(
                query = "",
                cookies = cookies,
                continuationToken = listCtoken,
                tokenKeyForSave = listTokenKey,
                hl = "en",
                gl = "US"
            )
        } catch (_: Exception) {
            // A failed continuation also gets no boost, because boosting only happens in the
            // search branch.
            emptyList()
        }
    } else {
        val boostL = when {
            page <= 1 && listDiscoveryBases.size > 1 -> {
                // The size > 1 guard skips the boost for a single base. Seed must be non-negative:
                // with 3 bases and seed 4, index (4+1)%3 = 2.
                val base = listDiscoveryBases[(seed + 1) % listDiscoveryBases.size]
                // With seed 0, 3 bases and 4 ranking variants, the base is bases[1] and the suffix
                // is variants[2].
                val suf =
                    playlistRankingVariants[(seed + 2) % playlistRankingVariants.size]
                // The boost search finishes before the main search starts; the two run one after
                // the other, not in parallel.
                safeQueryEn("$base $suf", cookies, params = "EgIQAw==")
            }
            else -> emptyList()
        }
        // Later pages get the page number appended, e.g. "rock 3".
        val q = if (page <= 1) listQuery else "$listQuery $page"
        // Boost results come after the main ones, so distinctBy keeps the main copy of a
        // duplicate.
        safeQueryEn(q, cookies, params = "EgIQAw==", tokenKeyForSave = listTokenKey) + boostL
    }
    // Repair thumbnails first, then require a non-blank cover for tiles
    return mainL
        .filter { it.isPlaylist && matchesGenre(category, it) }
        .map { ensurePlaylistThumb(it) }
        .filter { it.thumbnail.isNotBlank() }
        .distinctBy { playlistKey(it.url) }
        .let { preferUnseen(it, recentPl) }
        .take(8)
}
