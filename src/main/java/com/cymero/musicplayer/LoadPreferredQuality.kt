/*
 * Fetches the video streams for a URL and, on the main thread, picks one by the preferred quality
 * and switches the player to video. If no streams are returned even after one cache-clearing
 * retry, it clears video mode and plays audio from the same position.
 */
package com.cymero.musicplayer

import com.cymero.musicplayer.network.YouTubeRepository
import com.cymero.musicplayer.utils.PlayerManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.schabi.newpipe.extractor.stream.VideoStream

suspend fun FullPlayerActivity.loadPreferredQuality(url: String, preferred: String, posToSeek: Long) {
    var videoStreams = YouTubeRepository.getAllVideoStreams(url)
    // An empty list may come from a stale cache entry, so the cache is cleared and the streams are
    // fetched once more.
    if (videoStreams.isEmpty()) {
        YouTubeRepository.invalidateStreamCache(url)
        videoStreams = YouTubeRepository.getAllVideoStreams(url)
    }
    withContext(Dispatchers.Main) {
        // Ignore the result if the user moved on to another track meanwhile
        if (currentItem?.url == url) {
            if (videoStreams.isNotEmpty()) {
                // In "auto" mode a concrete resolution is computed and stored in
                // currentAutoResolution, while the button still shows "auto".
                val selectedStream = if (preferred == "auto") {
                    val autoRes = determineAutoResolution(videoStreams)
                    currentAutoResolution = autoRes
                    updateQualityButtonLabel("auto")
                    pickBestStreamForResolution(videoStreams, autoRes) ?: videoStreams.first()
                } else {
                    updateQualityButtonLabel(preferred)
                    // Falls back to the highest numeric resolution, found by stripping non-digits:
                    // "720p" becomes 720, and a null or digitless resolution counts as 0.
                    pickBestStreamForResolution(videoStreams, preferred) ?: 
                        videoStreams.maxByOrNull { it.resolution?.replace(Regex("[^0-9]"), "")?.toIntOrNull() ?: 0 } ?: 
                        videoStreams.first()
                }
                
                var finalSelected = selectedStream
                // If auto and the chosen stream has no audio, use the highest-resolution stream that has audio
                if (preferred == "auto" && finalSelected.isVideoOnly) {
                    val muxedStreams = videoStreams.filter { !it.isVideoOnly }
                    if (muxedStreams.isNotEmpty()) {
                        finalSelected = muxedStreams.maxByOrNull { it.resolution?.replace(Regex("[^0-9]"), "")?.toIntOrNull() ?: 0 } ?: finalSelected
                    }
                }

                switchToVideoMode(finalSelected, posToSeek, videoStreams)
            } else {
                // Video mode is cleared before switching to audio at posToSeek.
                PlayerManager.clearVideoMode()
                switchToAudioMode(posToSeek)
            }
        }
    }
}
