/*
 * Runs a movie search with false as the final flag and returns its results unchanged.
 */
package com.cymero.musicplayer

import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.network.YouTubeRepository

internal suspend fun searchAnimationParts(query: String, hl: String, gl: String): List<YouTubeItem> =
    YouTubeRepository.searchMovies(query, hl, gl, false)
