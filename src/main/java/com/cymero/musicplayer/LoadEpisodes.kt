/*
 * Fills the series screen's seasons map with episodes, first from the opened playlist. If that
 * yields fewer than two seasons, two parallel searches supply up to six related playlists of the
 * same show. A plain episode search follows only if still empty. Each season is then sorted by
 * number, the first key is selected and seasons are shown.
 */
package com.cymero.musicplayer

import android.view.View
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.network.YouTubeRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun SeriesDetailActivity.loadEpisodes(
    openedId: String,
    showName: String,
    hl: String,
    gl: String,
    openedSeason: Int
) {
    // Unlike the later fetches, this call has no try, so its exceptions reach the caller.
    val own = if (openedId.isNotBlank()) YouTubeRepository.getPlaylistTracks(openedId) else emptyList()
    // Titles without a season fall back to openedSeason; numbers are 1-based playlist positions.
    own.forEachIndexed { index, episode ->
        addEpisode(episode, SeriesDetailActivity.seasonNumber(episode.title) ?: openedSeason, index + 1)
    }
    if (seasons.size < 2) {
        // Related playlists, without duplicates of the same list id
        val related = (try {
            // Both queries run concurrently; if either throws, the whole related list becomes
            // empty.
            coroutineScope {
                listOf("$showName season", showName).map { query ->
                    async { YouTubeRepository.searchPlaylists(query, hl, gl) }
                }.awaitAll().flatten()
            }
        } catch (e: Exception) {
            emptyList<YouTubeItem>()
        }).distinctBy { it.url.substringAfter("list=").substringBefore("&") }
        val playlists = related
            .filter { SeriesDetailActivity.playlistId(it) != openedId && SeriesDetailActivity.sameShow(it.title, showName) }
            .take(6)
        for (playlist in playlists) {
            // Playlists with no season in their title are skipped.
            val season = SeriesDetailActivity.seasonNumber(playlist.title) ?: continue
            // Seasons already holding four or more episodes are not fetched again.
            if ((seasons[season]?.size ?: 0) >= 4) continue
            val episodes = try {
                YouTubeRepository.getPlaylistTracks(SeriesDetailActivity.playlistId(playlist))
            } catch (e: Exception) {
                emptyList<YouTubeItem>()
            }
            episodes.forEachIndexed { index, episode ->
                addEpisode(episode, SeriesDetailActivity.seasonNumber(episode.title) ?: season, index + 1)
            }
        }
        if (seasons.isEmpty()) {
            val direct = (try {
                YouTubeRepository.searchMovies("$showName episode", hl, gl, false)
            } catch (e: Exception) {
                emptyList<YouTubeItem>()
            }).filter { SeriesDetailActivity.sameShow(it.title, showName) }
            // Unnumbered results default to season 1.
            direct.forEachIndexed { index, episode ->
                addEpisode(episode, SeriesDetailActivity.seasonNumber(episode.title) ?: 1, index + 1)
            }
        }
    }
    seasons.values.forEach { episodes -> if (episodes.size > 1) episodes.sortBy { it.number } }
    selectedSeason = seasons.keys.firstOrNull() ?: 1
    progress.visibility = View.GONE
    showSeasons()
}
