/*
 * After 7.5 seconds, asks PlayerManager to self-heal if the base player is still buffering with
 * playWhenReady and no video activity.
 */
package com.cymero.musicplayer.utils

import androidx.media3.common.Player
import kotlinx.coroutines.delay

suspend fun startBufferingWatchdog() {
    delay(7500)
    if (PlayerManager.videoSwitchInProgress || PlayerManager.videoPlaybackActive) return
    val player = PlayerManager.baseExoPlayer ?: return
    if (player.playbackState == Player.STATE_BUFFERING && player.playWhenReady) {
        PlayerManager.attemptSmartSelfHealing()
    }
}
