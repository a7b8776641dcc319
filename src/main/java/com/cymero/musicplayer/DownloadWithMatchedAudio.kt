/*
 * Finds an audio track that matches the container of a chosen video stream and starts a download
 * that combines the two. MP4 asks for M4A audio and other formats ask for Opus, falling back to
 * the given audioUrl. The download start and the UI refresh run on the main thread.
 */
package com.cymero.musicplayer

import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.network.YouTubeRepository
import com.cymero.musicplayer.utils.DownloadStorageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.schabi.newpipe.extractor.stream.VideoStream

suspend fun FullPlayerActivity.downloadWithMatchedAudio(
    isMp4: Boolean,
    targetUrl: String,
    audioUrl: String?,
    onlineItem: YouTubeItem,
    vStream: VideoStream,
    res: String
) {
    // If the format-specific lookup returns null, audioUrl is used. If that is also null, the
    // result is an empty string, which stops the download below.
    val matchedAudio = (if (isMp4) YouTubeRepository.getM4aAudioUrl(
        targetUrl
    ) ?: audioUrl else YouTubeRepository.getOpusAudioUrl(targetUrl) ?: audioUrl) ?: ""

    withContext(Dispatchers.Main) {
        if (matchedAudio.isNotBlank()) {
            DownloadStorageManager.startMuxedVideoDownload(
                this@downloadWithMatchedAudio,
                onlineItem,
                vStream.content,
                matchedAudio,
                res,
                isMp4
            )
            // Runs only when a download was actually started.
            updateDownloadButtonUI()
        }
    }
}
