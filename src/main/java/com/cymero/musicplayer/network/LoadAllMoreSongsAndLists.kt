/*
 * Loads the next page of both feed sections by running loadAllMoreSongs and loadAllMoreLists
 * together, each with its own token and key, and returns the results as (songs, lists). Each
 * loader already turns a failed token request into an empty list.
 */
package com.cymero.musicplayer.network

import com.cymero.musicplayer.models.YouTubeItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Загрузка доп. страницы: песни и плейлисты грузятся параллельно.
 */
internal suspend fun loadAllMoreSongsAndLists(
    songsCtoken: String?,
    cookies: String,
    songsTokenKey: String,
    page: Int,
    listsCtoken: String?,
    listsTokenKey: String,
    listDiscoveryBases: List<String>
): Pair<List<YouTubeItem>, List<YouTubeItem>> = coroutineScope {
    // Both requests start before either is awaited, so they run in parallel; inside coroutineScope
    // a failure in one cancels the other and is rethrown.
    val songsDeferred = async { loadAllMoreSongs(songsCtoken, cookies, songsTokenKey, page) }
    val listsDeferred =
        async { loadAllMoreLists(listsCtoken, cookies, listsTokenKey, listDiscoveryBases, page) }
    Pair(songsDeferred.await(), listsDeferred.await())
}
