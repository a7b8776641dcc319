/*
 * Rebuilds the current track's media item from a freshly fetched stream URL and resumes it at the
 * saved position; a null or blank URL instead hands off to PlayerManager.skipAfterLoadFailure.
 */
package com.cymero.musicplayer.utils

import androidx.media3.common.MediaItem
import com.cymero.musicplayer.models.YouTubeItem

internal fun applyFreshUrl(freshUrl: String?, currentItem: YouTubeItem, savedPosition: Long) {
    if (!freshUrl.isNullOrBlank()) {
        // A usable URL clears the consecutive failure count before the reload.
        PlayerManager.consecutiveLoadFailures = 0
        PlayerManager.onVideoFallbackToAudioListener?.invoke()
        val fallbackMetadata = PlayerManager.createMediaMetadata(currentItem)
        val fallbackItem = MediaItem.Builder()
            .setUri(PlayerManager.resolveMediaUri(freshUrl))
            .setMediaId(currentItem.url)
            .setMediaMetadata(fallbackMetadata)
            .build()
        PlayerManager.baseExoPlayer?.apply {
            setMediaItem(fallbackItem, savedPosition)
            prepare()
            play()
        }
    } else {
        PlayerManager.skipAfterLoadFailure()
    }
}
