/*
 * Records a played track by passing it straight to HistoryManager.addTrack.
 */
package com.cymero.musicplayer.utils

import android.content.Context
import com.cymero.musicplayer.models.YouTubeItem

object DataManager {
    /** Records a played track in the history that the History tab shows. */
    fun addToHistory(context: Context, item: YouTubeItem) = HistoryManager.addTrack(context, item)
}
