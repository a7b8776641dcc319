/*
 * Prefetches the next track's stream URL and artwork bytes into PlayerManager so a later track
 * change can use them.
 */
package com.cymero.musicplayer.utils

import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.cymero.musicplayer.models.YouTubeItem
import java.io.ByteArrayOutputStream

private suspend fun preloadNextTrack(nextItem: YouTubeItem, nextIndex: Int) {
    try {
        val url = PlayerManager.fetchStreamUrlWithRetry(nextItem.url, 2)
        if (!url.isNullOrBlank()) {
            // URL and index are written together so they describe the same track; a failed or
            // blank fetch leaves any earlier preload in place.
            PlayerManager.preloadedAudioUrl = url
            PlayerManager.preloadedIndex = nextIndex
            PlayerManager.warmCachedPrefix(url)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    // Also preload artwork bytes
    val ctx = PlayerManager.appContext ?: return
    val thumbUrl = nextItem.thumbnail
    if (!thumbUrl.isNullOrBlank()) {
        try {
            val bitmap = Glide.with(ctx).asBitmap().load(nextItem.thumbnail).submit(300, 300).get()
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)
            PlayerManager.preloadedArtworkBytes = stream.toByteArray()
        } catch (e: Exception) {
            // Ignore error
        }
    }
}
