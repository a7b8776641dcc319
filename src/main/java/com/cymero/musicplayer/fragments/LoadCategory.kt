/*
 * Loads page 1 of a home category and, if the fragment still shows that category for the same
 * request generation, puts the result into the visible list, stores it and refreshes the adapter.
 * If the load is empty or fails, the spinner stops, and when nothing is visible the previous feed
 * comes back at its saved scroll offset.
 */
package com.cymero.musicplayer.fragments

import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.network.HomeCategory
import com.cymero.musicplayer.network.YouTubeRepository

import java.util.concurrent.CancellationException

internal suspend fun loadCategory(
    fragment: HomeFragment,
    category: HomeCategory,
    userRefresh: Boolean,
    requestGeneration: Int,
    quiet: Boolean,
    previous: List<YouTubeItem>
) {
    try {
        val loaded = YouTubeRepository.loadHomeCategory(category, 1, fragment.context, userRefresh)
        // The fetch suspends, so fragment state is checked again afterwards; a different
        // feedGeneration means a later request now owns the list, and this reply is dropped.
        if (!fragment.isAdded || fragment.isSearchMode || fragment.selectedCategory != category ||
            requestGeneration != fragment.feedGeneration
        ) return
        if (loaded.isEmpty()) {
            stopRefreshIfBound(fragment)
            if (fragment.videoList.isEmpty() && previous.isNotEmpty()) {
                fragment.showFeed(previous, HomeFragment.feedScroll[category] ?: 0)
            }
            return
        }

        if (!fragment.isAdded || fragment.selectedCategory != category || requestGeneration != fragment.feedGeneration) return
        fragment.preloadImages(loaded)
        fragment.videoList.clear()
        fragment.videoList.addAll(loaded)
        fragment.storeVisibleFeed()
        fragment.youtubeAdapter.updateData(fragment.videoList.toList())
        if (userRefresh && !quiet) fragment.recyclerHome.scrollToPosition(0)
        stopRefreshIfBound(fragment)
        HomeFragment.sessionBootstrapped = true
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not swallowed by the generic catch below.
        throw e
    } catch (_: Exception) {
        if (!fragment.isAdded || requestGeneration != fragment.feedGeneration) return
        stopRefreshIfBound(fragment)
        if (fragment.videoList.isEmpty() && previous.isNotEmpty()) {
            fragment.showFeed(previous, HomeFragment.feedScroll[category] ?: 0)
        }
    }
}

/** Stops the refresh indicator only if the swipe layout has been bound already. */
private fun stopRefreshIfBound(fragment: HomeFragment) {
    try {
        // swipeRefreshLayout is set late, so reading it before it is bound throws; that exception
        // is ignored here.
        fragment.swipeRefreshLayout.isRefreshing = false
    } catch (_: UninitializedPropertyAccessException) {
    }
}
