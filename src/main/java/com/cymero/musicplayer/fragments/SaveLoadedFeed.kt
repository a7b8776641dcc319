package com.cymero.musicplayer.fragments

import android.content.Context

import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.network.HomeCategory
import com.cymero.musicplayer.utils.CacheManager

/** Persists the loaded feed of a category to the disk cache. */
internal fun saveLoadedFeed(
    ctx: Context,
    category: HomeCategory,
    loaded: List<YouTubeItem>
) {
    // Keyed by the enum constant name, the same key hydrateFromDisk passes to loadFeed.
    CacheManager.saveFeed(ctx, category.name, loaded)
}
