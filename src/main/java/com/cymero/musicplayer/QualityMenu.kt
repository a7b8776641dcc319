/*
 * Builds and shows a popup for picking playback quality. It has one entry per distinct stream,
 * using the list index as the item id, plus Auto (id 1000) and Audio Only (id 1001); Audio Only is
 * left out while a clip is being cast. The entry matching the saved preference gets a check mark.
 * A click saves the new preference and then either reloads the TV clip at that resolution or
 * switches local playback at the current position.
 */
package com.cymero.musicplayer

import android.view.View
import android.widget.PopupMenu
import com.cymero.musicplayer.utils.CarCastManager
import com.cymero.musicplayer.utils.PlayerManager
import org.schabi.newpipe.extractor.stream.VideoStream

/**
 * distinctStreams drive the menu rows. rawStreams are used only for Auto detection and are passed
 * on when switching to video.
 */
fun showQualityMenu(activity: FullPlayerActivity, anchorView: View, distinctStreams: List<VideoStream>, rawStreams: List<VideoStream>) {
    val popup = PopupMenu(activity, anchorView)
    val savedQuality = activity.preferredQuality

    // Add quality options from distinctStreams
    distinctStreams.forEachIndexed { index, stream ->
        val resLabel = stream.resolution ?: "HD"
        // The check needs an exact string match, so a saved "720p" does not mark a "720p60" row.
        val label = if (savedQuality == resLabel) "$resLabel ✓" else resLabel
        popup.menu.add(0, index, index, label)
    }

    // These fixed ids stay clear of the stream indices only while there are fewer than 1000
    // streams.
    val autoMenuId = 1000
    val audioOnlyMenuId = 1001

    // Determine auto resolution from the available streams
    val autoRes = activity.determineAutoResolution(rawStreams)
    // This is stored on the activity first, because the Auto label on the next line reads it back
    // from there.
    activity.currentAutoResolution = autoRes

    // Add Auto option with detected resolution
    val autoLabel = if (savedQuality == "auto") "Auto (${activity.currentAutoResolution}) ✓" else "Auto (${activity.currentAutoResolution})"
    // An order of distinctStreams.size puts Auto after every resolution row.
    popup.menu.add(0, autoMenuId, distinctStreams.size, autoLabel)

    // Add Audio Only option (only when not casting a clip)
    if (!CarCastManager.isCastingClip()) {
        val audioLabel = if (savedQuality == "audio") "${activity.getString(R.string.audio_only)} ✓" else activity.getString(R.string.audio_only)
        popup.menu.add(0, audioOnlyMenuId, distinctStreams.size + 1, audioLabel)
    }

    popup.setOnMenuItemClickListener { item ->
        activity.resetHideControlsTimer()
        // The position is captured before any mode switch, so playback resumes from the same
        // point.
        val currentPos = PlayerManager.getCurrentPosition()
        val isClipCasting = com.cymero.musicplayer.utils.CarCastManager.isCastingClip()

        // Casting is checked again at click time, so the branch follows the current cast state
        // rather than the state when the menu was built.
        if (isClipCasting) {
            // TV cast: load video clip at selected resolution
            if (item.itemId == autoMenuId) {
                activity.savePreferredQuality("auto")
                activity.showCastPhone()
                com.cymero.musicplayer.utils.TvClipLoader.ensureVideoForCurrentTrack(activity, "auto", true)
            } else if (item.itemId in distinctStreams.indices) {
                val stream = distinctStreams[item.itemId]
                // A stream with no resolution was labelled "HD" but is saved and loaded as "720p".
                val res = stream.resolution ?: "720p"
                activity.savePreferredQuality(res)
                activity.showCastPhone()
                com.cymero.musicplayer.utils.TvClipLoader.ensureVideoForCurrentTrack(activity, res, true)
            }
            return@setOnMenuItemClickListener true
        }

        // Local playback
        when (item.itemId) {
            autoMenuId -> {
                activity.savePreferredQuality("auto")
                activity.applyPreferredQualityForCurrentTrack(currentPos)
            }
            audioOnlyMenuId -> {
                activity.savePreferredQuality("audio")
                activity.switchToAudioMode(currentPos)
            }
            in distinctStreams.indices -> {
                val stream = distinctStreams[item.itemId]
                val res = stream.resolution ?: "720p"
                activity.savePreferredQuality(res)
                activity.switchToVideoMode(stream, currentPos, rawStreams)
            }
        }
        // Returning true marks the click as handled.
        true
    }
    popup.show()
}
