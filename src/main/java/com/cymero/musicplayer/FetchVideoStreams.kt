/*
 * A suspending pass-through that returns the repository's video stream list for the URL unchanged.
 */
package com.cymero.musicplayer

import com.cymero.musicplayer.network.YouTubeRepository
import org.schabi.newpipe.extractor.stream.VideoStream

/**
 * Returns every video stream the repository reports for the URL.
 */
internal suspend fun fetchVideoStreams(url: String): List<VideoStream> {
    return YouTubeRepository.getAllVideoStreams(url)
}
