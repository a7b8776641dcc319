/*
 * Fetches the audio stream URL for a video in the calling coroutine, then applies the audio-mode
 * UI on the main thread with the saved position and play state.
 */
package com.cymero.musicplayer

import com.cymero.musicplayer.network.YouTubeRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FullPlayerActivity.switchToAudioModeAsync(
    url: String,
    posToSeek: Long,
    wasPlaying: Boolean
) {
    val audioUrl = YouTubeRepository.getAudioStreamUrl(url)

    // View changes must run on the main thread. A null audio URL is passed on unchanged.
    withContext(Dispatchers.Main) {
        applyAudioModeUi(audioUrl, posToSeek, wasPlaying)
    }
}
