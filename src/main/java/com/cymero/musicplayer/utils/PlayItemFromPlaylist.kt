/*
 * Resolves a playlist item's stream URL, then on the main thread plays it, skips ahead after a
 * failed fetch, or just notifies listeners.
 */
package com.cymero.musicplayer.utils

import android.content.Context
import com.cymero.musicplayer.models.YouTubeItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun playItemFromPlaylist(item: YouTubeItem, context: Context) {
    val streamUrl = PlayerManager.fetchStreamUrlWithRetry(item.url, 4)
    withContext(Dispatchers.Main) {
        PlayerManager.isFetchingStream = false
        // Checking the current item drops a result that arrives after another track became current
        // during the fetch.
        if (!streamUrl.isNullOrBlank() && PlayerManager.getCurrentItem()?.url == item.url) {
            PlayerManager.consecutiveLoadFailures = 0
            PlayerManager.playAudio(context, streamUrl)
        } else if (PlayerManager.getCurrentItem()?.url == item.url) {
            PlayerManager.skipAfterLoadFailure()
        } else PlayerManager.notifyStateChanged()
    }
}
