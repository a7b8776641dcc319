/*
 * Turns ExoPlayer events into PlayerManager updates: errors either end a pending video switch or
 * start self healing, play/pause toggles history tracking, buffering runs a watchdog, and a
 * finished track repeats or advances.
 */
package com.cymero.musicplayer.utils

import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Handles playback state changes and forwards relevant state updates
 * to the outside world: attaches sound effects, drives history tracking,
 * starts smart self healing on errors and handles the end of a track.
 */
internal class PlaybackListener(
    private val player: ExoPlayer,
) : Player.Listener {

    override fun onAudioSessionIdChanged(audioSessionId: Int) {
        super.onAudioSessionIdChanged(audioSessionId)
        PlayerManager.attachSoundEffects(audioSessionId)
    }

    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)
        Log.e("PlayerManager", "Playback error: ${error.message}")

        // During a video switch or video playback, an error only clears the switch flags, and self
        // healing is not attempted.
        if (PlayerManager.videoSwitchInProgress || PlayerManager.videoPlaybackActive) {
            PlayerManager.videoSwitchInProgress = false
            PlayerManager.videoSwitchMediaId = null
            return
        }

        PlayerManager.videoSwitchInProgress = false
        PlayerManager.videoSwitchMediaId = null
        PlayerManager.attemptSmartSelfHealing()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        super.onIsPlayingChanged(isPlaying)
        if (isPlaying) {
            // Actual playback counts as recovered, so the recovery count resets and any buffering
            // watchdog is cancelled.
            PlayerManager.recoveryAttemptCount = 0
            PlayerManager.bufferingWatchdogJob?.cancel()
            PlayerManager.startHistoryTracking()
            PlayerManager.appContext?.let { context -> PlaybackFocus.onPlaybackStarted(context) }
        } else {
            PlayerManager.historyTrackingJob?.cancel()
        }
        PlayerManager.notifyStateChanged()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        super.onPlaybackStateChanged(playbackState)
        // The watchdog runs only while buffering, and every other state cancels it.
        if (playbackState == Player.STATE_BUFFERING) {
            PlayerManager.startBufferingWatchdog()
        } else {
            PlayerManager.bufferingWatchdogJob?.cancel()
        }

        if (playbackState == Player.STATE_READY) {
            // READY means the stream loaded, so the fetch flag clears and effects attach to the
            // current session id.
            PlayerManager.isFetchingStream = false
            PlayerManager.attachSoundEffects(player.audioSessionId)
        }

        PlayerManager.notifyStateChanged()

        if (playbackState == Player.STATE_ENDED) {
            // A pending video switch suppresses end-of-track handling.
            if (PlayerManager.videoSwitchInProgress) return
            // Repeat mode or a single-item playlist restarts item 0 from 0 ms, longer playlists
            // advance, and an empty playlist does nothing.
            if (PlayerManager.isRepeatActive || PlayerManager.currentPlaylist.size == 1) {
                PlayerManager.baseExoPlayer?.seekTo(0, 0L)
                PlayerManager.baseExoPlayer?.play()
            } else if (PlayerManager.currentPlaylist.size > 1) {
                PlayerManager.playNextAutomatic()
            }
        }
    }
}
