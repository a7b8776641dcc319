package com.cymero.musicplayer.fragments

import android.content.Context

import com.cymero.musicplayer.network.HomeCategory
import com.cymero.musicplayer.utils.CacheManager

/**
 * Re-populates empty in-memory feeds from the disk cache. The ALL category falls back
 * to the generic cached videos when its own feed is not usable.
 */
internal fun hydrateFromDisk(ctx: Context, fragment: HomeFragment) {
    HomeCategory.entries.forEach { category ->
        val memory = HomeFragment.feeds[category]
        // Only missing or empty feeds are filled, so a feed already in memory is never overwritten
        // from disk.
        if (memory.isNullOrEmpty()) {
            val disk = CacheManager.loadFeed(ctx, category.name)
            val source = when {
                fragment.acceptable(category, disk) -> disk
                category == HomeCategory.ALL -> CacheManager.getCachedVideos(ctx)
                else -> emptyList()
            }
            // The ALL fallback is checked again, so generic videos that fail acceptable() leave
            // the category unset.
            if (fragment.acceptable(category, source)) {
                HomeFragment.feeds[category] = source.toMutableList()
                // An existing page counter is kept, otherwise paging starts at 1.
                HomeFragment.feedPages[category] = HomeFragment.feedPages[category] ?: 1
            }
        }
    }
}
