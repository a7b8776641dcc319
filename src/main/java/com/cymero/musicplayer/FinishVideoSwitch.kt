/*
 * Completes a video switch on the activity it extends, once the audio URL lookup has returned. The
 * call is dropped if the user left video mode or the track changed meanwhile. With an audio URL,
 * video and audio are bound together and the combined stream is kept as a backup. Without one, the
 * combined stream plays alone, and with neither the activity drops back to audio mode.
 */
package com.cymero.musicplayer

import androidx.media3.exoplayer.ExoPlayer
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.utils.PlayerManager
import org.schabi.newpipe.extractor.stream.VideoStream

internal fun FullPlayerActivity.finishVideoSwitch(
    itemSnapshot: YouTubeItem,
    audioUrl: String?,
    fallbackCombinedStream: VideoStream?,
    player: ExoPlayer,
    posToSeek: Long,
    shouldPlay: Boolean,
    videoUrl: String
) {
    // If state has changed (mode changed / song changed), cancel
    if (!isVideoMode || currentItem?.url != itemSnapshot.url) {
        return
    }

    // A combined stream carries its own sound, so it is bound with no separate audio URL.
    if (audioUrl.isNullOrBlank()) {
        // Audio failed, fallback to combined
        if (fallbackCombinedStream != null) {
            showBoundQuality(fallbackCombinedStream)
            // A null fallback here means a later error on this stream goes straight to the error
            // listener's step-down path.
            bindVideoSource(
                player,
                itemSnapshot,
                fallbackCombinedStream.content,
                null,
                posToSeek,
                shouldPlay,
                null
            )
        } else {
            // With no playable source, leave video mode and keep playing audio from the same
            // position.
            PlayerManager.clearVideoMode()
            switchToAudioMode(posToSeek)
        }
        return
    }

    // Normal path: separate video and audio URLs, with the combined stream kept as a backup.
    bindVideoSource(
        player,
        itemSnapshot,
        videoUrl,
        audioUrl,
        posToSeek,
        shouldPlay,
        fallbackCombinedStream
    )
}
