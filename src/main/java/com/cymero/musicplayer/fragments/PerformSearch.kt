/*
 * Searches for a query and drops the reply if the fragment detached or the query changed in the
 * meantime. Otherwise it ranks the hits by how well their text matches and shows them from the
 * top.
 */
package com.cymero.musicplayer.fragments

import com.cymero.musicplayer.network.YouTubeRepository

internal suspend fun performSearch(fragment: HomeFragment, cleanQuery: String) {
    try {
        val results = YouTubeRepository.searchMusic(cleanQuery, fragment.context)
        if (!fragment.isAdded || fragment.currentSearchQuery != cleanQuery) return

        // Empty results leave the current list in place; only the spinner and the adapter are
        // refreshed.
        if (results.isNotEmpty()) {
            val queryLower = cleanQuery.lowercase()
            val queryTokens = queryLower.split(" ").filter { it.isNotBlank() }

            // Example: the query "lo fi" on the title "lo fi mix" by "beats" scores 120 + 25 + 25
            // = 170. Ties keep repository order because the sort is stable.
            val scoredResults = results.sortedByDescending { item ->
                val title = item.title.lowercase()
                val name = (item.uploaderName ?: "").lowercase()
                var score = 0

                // 1. Whole query in the title
                if (title.contains(queryLower)) score += 120
                // 2. Whole query in the uploader name
                if (name.contains(queryLower)) score += 80

                // 3. Word bag coverage
                queryTokens.forEach { token ->
                    if (title.contains(token)) score += 25
                    if (name.contains(token)) score += 15
                }

                score
            }

            fragment.videoList.clear()
            fragment.videoList.addAll(scoredResults)
        }

        fragment.swipeRefreshLayout.isRefreshing = false
        fragment.youtubeAdapter.updateData(fragment.videoList.toList())
        fragment.recyclerHome.scrollToPosition(0)

    } catch (_: Exception) {
        if (fragment.isAdded) fragment.swipeRefreshLayout.isRefreshing = false
    }
}
