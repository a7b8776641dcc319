/*
 * Polls the shared player once a second while it plays, handing the current position and duration
 * to the listening history until it reports the track recorded. It then marks the track in
 * PlayerManager, cancels the tracking job and leaves the loop.
 */
package com.cymero.musicplayer.utils

import android.content.Context
import com.cymero.musicplayer.models.YouTubeItem
import kotlinx.coroutines.delay

suspend fun startHistoryTracking(
    context: Context,
    currentItem: YouTubeItem
) {
    // Checks once a second only while playing; pausing ends the loop without recording.
    while (PlayerManager.baseExoPlayer?.isPlaying == true) {
        // If the flag is already set when the loop starts, the loop keeps ticking while playback
        // continues but records nothing.
        if (!PlayerManager.isCurrentTrackHistoryRecorded) {
            val recorded = ListeningHistoryManager.checkAndRecordProgress(
                context,
                currentItem,
                PlayerManager.getCurrentPosition(),
                PlayerManager.getDuration()
            )
            if (recorded) {
                // Setting the flag stops further checks for this track until the flag is cleared.
                PlayerManager.isCurrentTrackHistoryRecorded = true
                PlayerManager.historyTrackingJob?.cancel()
                break
            }
        }
        delay(1000)
    }
}
