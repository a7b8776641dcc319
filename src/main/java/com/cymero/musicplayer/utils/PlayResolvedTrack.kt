/*
 * Resolves a track's audio URL and, on the main thread, plays it only if that track is still
 * current.
 */
package com.cymero.musicplayer.utils

import android.content.Context
import com.cymero.musicplayer.models.YouTubeItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun playResolvedTrack(item: YouTubeItem, context: Context) {
    val audioUrl = PlayerManager.fetchStreamUrlWithRetry(item.url, 4)
    withContext(Dispatchers.Main) {
        // Cleared on every outcome, including the branch where the result is stale.
        PlayerManager.isFetchingStream = false
        if (!audioUrl.isNullOrBlank() && PlayerManager.getCurrentItem()?.url == item.url) {
            PlayerManager.consecutiveLoadFailures = 0
            PlayerManager.playAudio(context, audioUrl)
        } else if (PlayerManager.getCurrentItem()?.url == item.url) {
            // A null or blank URL for the still-current track is handed to skipAfterLoadFailure,
            // while a success resets the failure count to zero.
            PlayerManager.skipAfterLoadFailure()
        } else {
            PlayerManager.notifyStateChanged()
        }
    }
}
