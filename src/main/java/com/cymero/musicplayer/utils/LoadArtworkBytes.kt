/*
 * Fetches an item's thumbnail as a 300 by 300 bitmap, re-encodes it as JPEG at quality 85, and
 * passes the bytes to onLoaded on the main thread.
 */
package com.cymero.musicplayer.utils

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.cymero.musicplayer.models.YouTubeItem
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadArtworkBytes(context: Context, item: YouTubeItem, onLoaded: (ByteArray) -> Unit) {
    try {
        // get() blocks until Glide finishes decoding, and any exception is swallowed, so on
        // failure onLoaded is never called.
        val bitmap = Glide.with(context).asBitmap().load(item.thumbnail).submit(300, 300).get()
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)
        val bytes = stream.toByteArray()
        withContext(Dispatchers.Main) {
            onLoaded(bytes)
        }
    } catch (e: Exception) {
        // Ignore
    }
}
