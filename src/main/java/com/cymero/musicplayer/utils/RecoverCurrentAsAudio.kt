package com.cymero.musicplayer.utils

import android.content.Context
import com.cymero.musicplayer.models.YouTubeItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The URL is resolved on the caller's dispatcher; only applying it switches to the main thread.
 */
suspend fun recoverCurrentAsAudio(
    item: YouTubeItem,
    ctx: Context,
    savedPos: Long
) {
    // Resolve the stream URL (up to 2 retries)
    val streamUrl = PlayerManager.fetchStreamUrlWithRetry(item.url, 2)
    
    // Apply the recovered stream on the main thread
    withContext(Dispatchers.Main) {
        recoverCurrentAsAudioOnMain(streamUrl, item, ctx, savedPos)
    }
}
