/*
 * Builds the video quality menu for a URL. The stream list is fetched in the calling coroutine and
 * reduced to one stream per distinct resolution. Those streams are ordered from the highest
 * extractHeight value down and passed, with the full list, to the menu builder on the main thread.
 */
package com.cymero.musicplayer

import android.view.View
import com.cymero.musicplayer.network.YouTubeRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolutions that are null or blank are dropped, and duplicates collapse, so each label is
 * offered once.
 */
suspend fun FullPlayerActivity.loadQualityOptions(url: String, anchorView: View) {
    // Only the menu step below switches dispatcher, so this fetch runs on the caller's dispatcher.
    val all = YouTubeRepository.getAllVideoStreams(url)
    val uniqueResolutions = all.mapNotNull { it.resolution }.filter { it.isNotBlank() }.distinct().sortedByDescending { extractHeight(it) }

    // One best-matching stream per distinct resolution
    val videoStreams = uniqueResolutions.mapNotNull { res ->
        pickBestStreamForResolution(all, res)
    }

    // The menu touches views, so it is built on the main thread.
    withContext(Dispatchers.Main) {
        showQualityMenuOnMain(videoStreams, all, anchorView)
    }
}
