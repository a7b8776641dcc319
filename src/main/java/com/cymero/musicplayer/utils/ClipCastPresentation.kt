/*
 * Shows a fullscreen presentation on a secondary display that hides the player behind a neutral
 * cover until the bound player reports video, then switches to the PlayerView. bindPlayer attaches
 * one shared listener to the current player and picks cover or video from the player's size and
 * selected tracks. The listener switches to video on a non-zero size or on the first rendered
 * frame. The showingVideo flag latches: showPromo does nothing once video is shown, and only
 * releasePlayerSurface clears it. bindPlayer does nothing until onCreate has found the PlayerView.
 */
package com.cymero.musicplayer.utils

import android.app.Presentation
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Display
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.cymero.musicplayer.R

/**
 * Presentation secundária no TV. Primeiro mostra uma capa neutra
 * até o player informar tamanho de vídeo ou entregar o primeiro frame; so depois mostra o [PlayerView].
 */
class ClipCastPresentation(
    context: Context,
    display: Display,
) : Presentation(context, display, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen) {

    private var playerView: PlayerView? = null
    private var promoBackground: View? = null
    private var promoBrand: LinearLayout? = null
    /**
     * Set by showVideo and cleared only in releasePlayerSurface, not in onStop.
     */
    private var showingVideo = false
    private var boundPlayer: Player? = null

    /**
     * One shared instance, so removeListener detaches exactly the listener that addListener
     * attached.
     */
    private val videoListener = object : Player.Listener {
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // A height of zero means the size is still unknown, so the cover stays.
            if (videoSize.height > 0) showVideo()
        }

        override fun onRenderedFirstFrame() {
            showVideo()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.presentation_clip_cast)
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        promoBackground = findViewById<View>(R.id.castPromoBackground)
        promoBrand = findViewById<LinearLayout>(R.id.castPromoBrand)
        playerView = findViewById<PlayerView>(R.id.castPlayerView)?.apply {
            useController = false
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            setShutterBackgroundColor(Color.TRANSPARENT)
            setBackgroundColor(Color.TRANSPARENT)
            // Keeps the last frame on screen when the player resets instead of blanking it.
            setKeepContentOnPlayerReset(true)
            artworkDisplayMode = PlayerView.ARTWORK_DISPLAY_MODE_OFF
        }

        showPromo()
    }

    fun showPromo() {
        if (showingVideo) return
        promoBackground?.visibility = View.VISIBLE
        promoBrand?.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the view laid out while it is hidden.
        playerView?.visibility = View.INVISIBLE
    }

    fun showVideo() {
        showingVideo = true
        promoBackground?.visibility = View.GONE
        promoBrand?.visibility = View.GONE
        playerView?.visibility = View.VISIBLE
    }

    fun bindPlayer(player: Player?) {
        val view = playerView ?: return
        if (player == null) {
            // A null player leaves any current player attached and only reasserts the cover.
            if (!showingVideo) showPromo()
            return
        }
        // The identity check stops the same player from getting the listener twice when it is
        // bound again.
        if (boundPlayer !== player) {
            boundPlayer?.removeListener(videoListener)
            player.addListener(videoListener)
            boundPlayer = player
        }
        if (view.player !== player) {
            view.player = player
        }
        // For example, an audio-only player with height 0 and no selected video group gives false,
        // so the cover is shown.
        val hasVideo = player.videoSize.height > 0 ||
            player.currentTracks.groups.any { group ->
                group.type == C.TRACK_TYPE_VIDEO && group.isSelected
            }
        // Once video has been shown, showPromo returns early, so an audio-only bind keeps the
        // video view.
        if (hasVideo) showVideo() else showPromo()
    }

    fun releasePlayerSurface() {
        boundPlayer?.removeListener(videoListener)
        boundPlayer = null
        playerView?.player = null
        showingVideo = false
        showPromo()
    }

    fun isShowingVideo(): Boolean = showingVideo

    /**
     * Detaches the player but leaves showingVideo set.
     */
    override fun onStop() {
        boundPlayer?.removeListener(videoListener)
        boundPlayer = null
        playerView?.player = null
        super.onStop()
    }
}
