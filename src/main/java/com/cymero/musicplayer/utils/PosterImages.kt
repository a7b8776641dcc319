/*
 * Loads poster images through Glide: arrange puts items with a thumbnail first, preload warms
 * Glide's cache for the first limit items, and load shows one poster in an ImageView. Both preload
 * and load pass the thumbnail through HomeWarmup.fastThumbUrl and skip a blank result.
 */
package com.cymero.musicplayer.utils

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.cymero.musicplayer.HomeWarmup
import com.cymero.musicplayer.models.YouTubeItem

/** Movie and series posters: order, preload and show. */
object PosterImages {

    /** Items with a poster first, in their order, then those without one. */
    fun arrange(items: List<YouTubeItem>): List<YouTubeItem> =
        items.sortedBy { it.thumbnail.isBlank() }

    /** Safe from any thread: Glide's application request manager queues the loads. */
    fun preload(context: Context, items: List<YouTubeItem>, limit: Int) {
        val glide = Glide.with(context.applicationContext)
        items.take(limit).map { HomeWarmup.fastThumbUrl(it.thumbnail) }.filter { it.isNotBlank() }.forEach {
            glide.load(it).centerCrop().preload()
        }
    }

    fun load(view: ImageView, item: YouTubeItem) {
        val url = HomeWarmup.fastThumbUrl(item.thumbnail)
        // Clearing cancels any pending load into this view and drops its image, so a reused view
        // shows no earlier poster.
        if (url.isBlank()) {
            Glide.with(view).clear(view)
            return
        }
        Glide.with(view).load(url).centerCrop().into(view)
    }
}
