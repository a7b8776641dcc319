/*
 * Collects the user's playlists by fetching the mobile playlists page with saved cookies and
 * parsing its embedded ytInitialData JSON into items. It then appends a randomly chosen public
 * playlist query and removes duplicate URLs.
 */
package com.cymero.musicplayer.network

import android.content.Context
import com.cymero.musicplayer.models.YouTubeItem
import okhttp3.Request
import org.json.JSONObject

internal suspend fun userPlaylistsQuery(context: Context): List<YouTubeItem> {
    val items = mutableListOf<YouTubeItem>()
    val cookies = YouTubeRepository.getSavedCookies(context)

    // With null or blank cookies the page fetch is skipped, and only the public query runs.
    if (!cookies.isNullOrBlank()) {
        // Any network or JSON exception is caught, leaving items as they were.
        try {
            val requestBuilder = Request.Builder()
                .url("https://m.youtube.com/feed/playlists")
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36")
                .header("Cookie", cookies)

            YouTubeRepository.httpClient.newCall(requestBuilder.build()).execute().use { response ->
                if (response.isSuccessful) {
                    // The playlists page embeds its data as a JSON literal inside a script tag
                    val html = response.body?.string().orEmpty()
                    val marker = "ytInitialData = "
                    // The JSON runs from just after the marker to the first ";</script>" after it;
                    // if either is missing, nothing is parsed.
                    val start = html.indexOf(marker)
                    if (start != -1) {
                        val indexStart = start + marker.length
                        val indexEnd = html.indexOf(";</script>", indexStart)
                        if (indexEnd != -1) {
                            YouTubeRepository.extractItemsFromInnerTube(
                                JSONObject(html.substring(indexStart, indexEnd)),
                                items
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    items += YouTubeRepository.queryInnerTube(YouTubeRepository.publicPlaylistQueries.random(), cookies)
    // distinctBy keeps the first item per URL, so page results win over public duplicates.
    return items.distinctBy { it.url }
}
