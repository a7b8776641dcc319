package com.cymero.musicplayer.utils

import android.content.Context
import com.cymero.musicplayer.models.YouTubeItem

private fun recoverCurrentAsAudio(
    streamUrl: String?,
    item: YouTubeItem,
    ctx: Context,
    savedPos: Long
) {
    // Ignores results for an item that is no longer current.
    if (!streamUrl.isNullOrBlank() && PlayerManager.currentItem?.url == item.url) {
        PlayerManager.playAudio(ctx, streamUrl)
        // A savedPos of zero or less restarts from the beginning.
        if (savedPos > 0) {
            PlayerManager.baseExoPlayer?.seekTo(savedPos)
        }
    }
}
