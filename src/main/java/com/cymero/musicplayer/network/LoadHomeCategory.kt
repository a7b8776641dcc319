/*
 * Chooses the home loader for a category. ALL uses a feed loader on the first page and a separate
 * loader for later pages, LISTS uses the list loader, and every other category goes to the genre
 * loader.
 */
package com.cymero.musicplayer.network

import android.content.Context
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.network.YouTubeRepository.getSavedCookies
import com.cymero.musicplayer.network.YouTubeRepository.loadAllFeed
import com.cymero.musicplayer.network.YouTubeRepository.loadAllMore
import com.cymero.musicplayer.network.YouTubeRepository.loadGenre
import com.cymero.musicplayer.network.YouTubeRepository.loadLists

suspend fun loadHomeCategory(
    context: Context,
    forUserRefresh: Boolean,
    page: Int,
    category: HomeCategory,
): List<YouTubeItem> {
    val cookies = getSavedCookies(context)
    // Rotation applies only to a user refresh of a first page, and page 0 counts as first.
    val rotate = forUserRefresh && page <= 1

    return when (category) {
        HomeCategory.ALL -> if (page <= 1) {
            loadAllFeed(context, cookies, rotate)
        } else {
            loadAllMore(page, cookies)
        }

        HomeCategory.LISTS -> loadLists(page, cookies, context, rotate)

        else -> loadGenre(category, page, cookies, context, rotate)
    }
}
