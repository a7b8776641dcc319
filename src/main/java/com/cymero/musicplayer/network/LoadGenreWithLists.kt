/*
 * Runs the genre song load and the genre list load concurrently and returns them as a
 * songs-to-lists pair. Because both run inside coroutineScope, a failure in either one cancels the
 * other and is rethrown to the caller.
 */
package com.cymero.musicplayer.network

import android.content.Context
import com.cymero.musicplayer.models.YouTubeItem
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun loadGenreWithLists(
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
    listToken: String,
    listKey: String,
    listBases: List<String>,
    listQuery: String,
): Pair<List<YouTubeItem>, List<YouTubeItem>> = coroutineScope {
    val songsDeferred = async { loadGenreSongs(songToken, cookies, songKey, page, base, category, seed, rotate, context, ranking) }
    val listsDeferred = async { loadGenreLists(rotate, page, context, listToken, cookies, listKey, listBases, seed, listQuery, category) }
    songsDeferred.await() to listsDeferred.await()
}
