/*
 * Restarts the current item on a new audio stream URL and jumps to the saved position; a blank
 * URL, or an item that is no longer current, leaves the player untouched.
 */
package com.cymero.musicplayer.utils

import android.content.Context
import com.cymero.musicplayer.models.YouTubeItem

internal fun recoverCurrentAsAudioOnMain(
    streamUrl: String?,
    item: YouTubeItem,
    ctx: Context,
    savedPos: Long
) {
    // Ignores results for an item that is no longer current.
    if (!streamUrl.isNullOrBlank() && PlayerManager.getCurrentItem()?.url == item.url) {
        PlayerManager.playAudio(ctx, streamUrl)
        // A savedPos of zero or less restarts from the beginning.
        if (savedPos > 0) {
            PlayerManager.baseExoPlayer?.seekTo(savedPos)
        }
    }
}
