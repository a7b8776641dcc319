/*
 * Saves a feed snapshot under its category name, and for the category "ALL" also saves it as the
 * video cache.
 */
package com.cymero.musicplayer.fragments

import android.content.Context
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.utils.CacheManager

suspend fun storeVisibleFeed(
    ctx: Context,
    categoryName: String,
    snapshot: List<YouTubeItem>
) {
    CacheManager.saveFeed(ctx, categoryName, snapshot)
    if (categoryName == "ALL") {
        CacheManager.saveVideos(ctx, snapshot)
    }
}
