/*
 * Finds downloadable streams for a track and shows them in the download sheet. A local file path
 * is first swapped for a YouTube URL found by searching the track's title. The audio URL and all
 * video streams are then fetched for that address, and one stream is kept per video height,
 * tallest first. The sheet is filled on the main thread. If anything throws, only the loading bar
 * is hidden.
 */
package com.cymero.musicplayer

import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.network.YouTubeRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.schabi.newpipe.extractor.stream.VideoStream

suspend fun loadDownloadOptions(
    item: YouTubeItem,
    activity: FullPlayerActivity,
    loadingBar: ProgressBar,
    scroll: ScrollView,
    contentContainer: LinearLayout,
    density: Float,
    dialog: BottomSheetDialog
) {
    try {
        // If item URL is local (file path), search YouTube by title
        var onlineUrl = item.url
        // A value counts as local if it starts with "/", uses a "file:" URI, or contains
        // "/CymeRo/". If the title is blank, or the search returns null or blank, the local value
        // is kept and used for the stream lookups below.
        if (onlineUrl.startsWith("/") || onlineUrl.startsWith("file:") || onlineUrl.contains("/CymeRo/")) {
            // URL is local — search YouTube by title
            if (item.title.isNotBlank()) {
                val searched = activity.searchYouTubeUrlByTitle(item.title)
                if (!searched.isNullOrBlank()) {
                    onlineUrl = searched
                }
            }
        }
        // Only the url is replaced, so the dialog rows get the online address with every other
        // field unchanged.
        val onlineItem = item.copy(url = onlineUrl)
        val audioUrl = YouTubeRepository.getAudioStreamUrl(onlineUrl)
        val allStreams = YouTubeRepository.getAllVideoStreams(onlineUrl)

        // Group by height and pick best per resolution
        val videoStreams = allStreams.filter { !it.resolution.isNullOrBlank() }
        // Streams are keyed by numeric height. For example, "720p60" and "720p" both key to 720,
        // so only one of them survives the pick below. A resolution with no 3–4 digit run keys to
        // 0, and the filter on the next line drops it.
        val byHeight = videoStreams.groupBy { vs -> extractHeight(vs.resolution) }
        val distinctStreams = byHeight.filter { it.key > 0 }
            .mapNotNull { (_, streams) ->
                // Prefer muxed mp4, then any mp4, then webm, then whatever is left
                streams.firstOrNull { !it.isVideoOnly && (it.format?.suffix.equals("mp4", true) || it.format?.name.equals("MPEG_4", true)) }
                    ?: streams.firstOrNull { it.format?.suffix.equals("mp4", true) || it.format?.name.equals("MPEG_4", true) }
                    ?: streams.firstOrNull { it.format?.suffix.equals("webm", true) || it.format?.name.equals("WEBM", true) }
                    ?: streams.firstOrNull()
            }
            .sortedByDescending { extractHeight(it.resolution) }

        // The stream lookups above run on the caller's dispatcher. Only the view work is moved to
        // Main.
        withContext(Dispatchers.Main) {
            showDownloadOptions(loadingBar, scroll, activity, audioUrl, contentContainer, distinctStreams, density, onlineItem, dialog, onlineUrl)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            // No message is shown on failure. The loading bar is just hidden.
            showDownloadError(loadingBar)
        }
    }
}

/**
 * Returns the first run of three or four digits, or 0 when there is none. For example, "1080p60"
 * gives 1080, "144p" gives 144, and "60p" gives 0.
 */
internal fun extractHeight(res: String?): Int {
    if (res.isNullOrBlank()) return 0
    return Regex("(\\d{3,4})").find(res)?.value?.toIntOrNull() ?: 0
}

/** Fills the sheet with the download rows; the online URL is what the video-only merge looks up. */
internal fun showDownloadOptions(
    loadingBar: ProgressBar,
    scroll: ScrollView,
    activity: FullPlayerActivity,
    audioUrl: String?,
    contentContainer: LinearLayout,
    distinctStreams: List<VideoStream>,
    density: Float,
    onlineItem: YouTubeItem,
    dialog: BottomSheetDialog,
    onlineUrl: String
) {
    DownloadDialogContentLoader(
        loadingBar, scroll, activity, audioUrl, contentContainer, distinctStreams,
        density, onlineItem, dialog, onlineUrl
    ).load()
}

internal fun showDownloadError(loadingBar: ProgressBar) {
    LoadingBarHider(loadingBar).hide()
}
