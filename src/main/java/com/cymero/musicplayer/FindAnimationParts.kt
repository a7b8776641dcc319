/*
 * Runs searchAnimationParts concurrently for five queries built from the franchise name, each with
 * the same hl and gl, and joins the results in query order; if any search throws, the others are
 * cancelled.
 */
package com.cymero.musicplayer

import com.cymero.musicplayer.models.YouTubeItem
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Ищем части по нескольким запросам параллельно и объединяем результаты.
 */
internal suspend fun findAnimationParts(franchise: String, hl: String, gl: String): List<YouTubeItem> =
    coroutineScope {
        listOf(
            "$franchise full movie",
            "$franchise part",
            "$franchise 1",
            "$franchise 2",
            franchise
        ).map { q -> async { searchAnimationParts(q, hl, gl) } }
            .awaitAll()
            .flatten()
    }
