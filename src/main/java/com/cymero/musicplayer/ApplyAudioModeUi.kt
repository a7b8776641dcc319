/*
 * Switches the full player to audio mode, showing the thumbnail instead of the video view, then
 * restarts audio at the saved position.
 */
package com.cymero.musicplayer

import com.cymero.musicplayer.utils.PlayerManager

internal fun FullPlayerActivity.applyAudioModeUi(
    audioUrl: String?,
    posToSeek: Long,
    wasPlaying: Boolean
) {
    playerProgressBar?.visibility = android.view.View.GONE
    fullPlayerThumbnail?.visibility = android.view.View.VISIBLE
    playerView?.visibility = android.view.View.GONE

    // A null or blank URL leaves playback untouched.
    if (!audioUrl.isNullOrBlank()) {
        PlayerManager.playAudio(this, audioUrl)
        PlayerManager.seekTo(posToSeek)
        if (wasPlaying) PlayerManager.resume() else PlayerManager.pause()
    }
}
