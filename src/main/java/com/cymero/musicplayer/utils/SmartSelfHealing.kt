/*
 * Retries the current track after an error: it waits, drops its cached stream URL, fetches a new
 * one and applies it on the main thread. Any exception calls skipAfterLoadFailureAction on the
 * main thread instead.
 */
package com.cymero.musicplayer.utils

import android.util.Log
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.network.YouTubeRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun smartSelfHealing(currentItem: YouTubeItem, savedPosition: Long) {
    try {
        // The delay grows linearly, so an attempt count of 3 waits 900 ms.
        delay(PlayerManager.recoveryAttemptCount * 300L)
        YouTubeRepository.invalidateStreamCache(currentItem.url)
        val freshUrl = PlayerManager.fetchStreamUrlWithRetry(currentItem.url, 2)
        withContext(Dispatchers.Main) {
            applyFreshUrl(freshUrl, currentItem, savedPosition)
        }
    } catch (e: Exception) {
        Log.e("PlayerManager", "Smart recovery error: ${e.message}")
        withContext(Dispatchers.Main) {
            skipAfterLoadFailureAction()
        }
    }
}
