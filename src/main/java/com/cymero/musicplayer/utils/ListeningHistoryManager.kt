package com.cymero.musicplayer.utils

import android.content.Context
import com.cymero.musicplayer.models.YouTubeItem

/**
 * Listening history service.
 *
 * Rules:
 * - a track is added to history only after the user has listened to at least 15% of it
 * - re-listening the same track moves it to the top of history
 */
object ListeningHistoryManager {

    private const val MIN_LISTEN_PERCENT = 15.0

    /**
     * Records a track when the listened portion reaches 15%.
     *
     * @return true if the track is accounted as listened and added to history.
     */
    fun checkAndRecordProgress(
        context: Context,
        item: YouTubeItem,
        currentPositionMs: Long,
        totalDurationMs: Long
    ): Boolean {
        // This guard stops a division by zero and ignores the very start of playback.
        if (totalDurationMs <= 0L || currentPositionMs <= 0L) return false

        // For example, 30 000 ms of 200 000 ms gives 15.0%, which gets recorded. A position past
        // the duration gives over 100% and is still recorded.
        val listenedPercent = (currentPositionMs.toDouble() / totalDurationMs.toDouble()) * 100.0
        // Every call at or past the threshold records again, which moves the track back to the top
        // and notifies listeners each time.
        return if (listenedPercent >= MIN_LISTEN_PERCENT) {
            HistoryManager.addTrack(context, item)
            true
        } else {
            false
        }
    }

    fun addTrack(context: Context, item: YouTubeItem) {
        HistoryManager.addTrack(context, item)
    }

    fun getHistory(context: Context): List<YouTubeItem> {
        return HistoryManager.getTrackHistory(context)
    }

    fun deleteTrack(context: Context, itemUrl: String): Boolean {
        return HistoryManager.removeTrack(context, itemUrl)
    }

    fun clearHistory(context: Context) {
        HistoryManager.clearTrackHistory(context)
    }
}
