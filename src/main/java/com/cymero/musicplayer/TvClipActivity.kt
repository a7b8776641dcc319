/*
 * Shows the shared player's video full screen on a non-default display, finishing at creation or
 * on any resume where it lands on the default display, and on resume also when no clip is being
 * cast. It binds the raw ExoPlayer from PlayerManager to a controller-less PlayerView and shows a
 * promo layer until the player reports a video size or a rendered frame. From then on the
 * showedVideo latch keeps the video shown. On create, new intent and resume it asks TvClipLoader
 * to prepare video for the current track, rebinding both immediately and in the loader's callback.
 * The static instance lets other code call refreshClip, and an ACTION_FINISH broadcast closes the
 * screen.
 */
package com.cymero.musicplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Display
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.cymero.musicplayer.utils.CarCastManager
import com.cymero.musicplayer.utils.PlayerManager
import com.cymero.musicplayer.utils.TvClipLoader

/**
 * Полноэкранный клип на внешнем (не основном) дисплее.
 * Использует общий ExoPlayer [PlayerManager].
 */
class TvClipActivity : ComponentActivity() {

    private var playerView: PlayerView? = null
    private var promoBg: View? = null
    private var promoBrand: LinearLayout? = null
    /**
     * Set only after registration succeeds, so onDestroy never unregisters a receiver that was not
     * registered.
     */
    private var finishReceiverRegistered = false
    /**
     * One-way latch: once true, showPromo does nothing, so the promo never returns after the first
     * video, even if a later size is zero.
     */
    private var showedVideo = false

    /**
     * Registered as not exported, so it reacts only to ACTION_FINISH broadcasts sent from within
     * this app.
     */
    private val finishReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == ACTION_FINISH) finish()
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // A size with zero height, as for audio-only media, does not switch to the video.
            if (videoSize.height > 0) showVideo()
        }

        override fun onRenderedFirstFrame() {
            showVideo()
        }

        // Lets an already known video size show the video once playback runs or is requested,
        // without waiting for a new size event.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            val exo = PlayerManager.getRawExoPlayer(this@TvClipActivity) ?: return
            if (exo.videoSize.height > 0 && (isPlaying || exo.playWhenReady)) {
                showVideo()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Checked before instance is set, so a launch on the default display never becomes the
        // shared instance.
        if (isPhoneDisplay()) {
            finish()
            return
        }

        instance = this
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // setShowWhenLocked and setTurnScreenOn exist only from API 27 (O_MR1).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }

        setContentView(R.layout.activity_tv_clip)
        hideSystemBars()

        promoBg = findViewById(R.id.tvClipPromoBg)
        promoBrand = findViewById(R.id.tvClipPromoBrand)
        playerView = findViewById(R.id.tvClipPlayerView)
        playerView?.apply {
            useController = false
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            // Transparent shutter and background, plus content kept across player resets, keep the
            // last frame showing instead of a solid shutter.
            setShutterBackgroundColor(Color.TRANSPARENT)
            setBackgroundColor(Color.TRANSPARENT)
            setKeepContentOnPlayerReset(true)
            artworkDisplayMode = PlayerView.ARTWORK_DISPLAY_MODE_OFF
        }

        // A registration failure is swallowed and the flag stays false.
        try {
            ContextCompat.registerReceiver(
                this, finishReceiver,
                IntentFilter(ACTION_FINISH),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            finishReceiverRegistered = true
        } catch (_: Exception) {}

        showPromo()
        bindAndLoad()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so getIntent returns it, then reloads for the current track.
        setIntent(intent)
        bindAndLoad()
    }

    override fun onResume() {
        super.onResume()
        // The display check repeats here and casting is checked too, so the screen closes when the
        // clip cast has ended.
        if (isPhoneDisplay() || !CarCastManager.isCastingClip()) {
            finish()
        } else {
            hideSystemBars()
            bindAndLoad()
        }
    }

    override fun onDestroy() {
        if (finishReceiverRegistered) {
            try { unregisterReceiver(finishReceiver) } catch (_: Exception) {}
            finishReceiverRegistered = false
        }
        // The view is detached and the listener removed, and the shared player's volume is set
        // back to 1.
        playerView?.player = null
        PlayerManager.getRawExoPlayer(this)?.removeListener(playerListener)
        try {
            PlayerManager.getRawExoPlayer(this)?.volume = 1f
        } catch (_: Exception) {}
        // The identity check keeps a newer activity registered if it was created before this one
        // is destroyed.
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun isPhoneDisplay(): Boolean {
        val displayId = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // A null display falls back to 0, which equals DEFAULT_DISPLAY, so the screen then
            // finishes.
            display?.displayId ?: 0
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.displayId
        }
        return displayId == Display.DEFAULT_DISPLAY
    }

    private fun bindAndLoad() {
        // The callback rebinds again and then picks video or promo; the rebind below attaches the
        // player without waiting for the loader.
        TvClipLoader.ensureVideoForCurrentTrack(this) {
            rebind()
            val exo = PlayerManager.getRawExoPlayer(this) ?: return@ensureVideoForCurrentTrack
            if (exo.videoSize.height > 0) {
                showVideo()
            } else if (!showedVideo) {
                showPromo()
            }
        }
        rebind()
    }

    /**
     * Public entry reached through getInstance from other code, so the work is posted to the UI
     * thread and isFinishing is checked again inside, since it may change before the runnable
     * runs.
     */
    fun refreshClip() {
        if (isFinishing) return
        runOnUiThread {
            if (isFinishing) return@runOnUiThread
            rebind()
            val exo = PlayerManager.getRawExoPlayer(this) ?: return@runOnUiThread
            if (exo.videoSize.height > 0) showVideo()
        }
    }

    private fun rebind() {
        // Does nothing while no player exists; remove-then-add keeps a single listener
        // registration even though rebind runs many times.
        val exo = PlayerManager.getRawExoPlayer(this) ?: return
        try { exo.volume = 1f } catch (_: Exception) {}
        exo.removeListener(playerListener)
        exo.addListener(playerListener)
        playerView?.player = exo
    }

    private fun showPromo() {
        if (showedVideo) return
        promoBg?.visibility = View.VISIBLE
        promoBrand?.visibility = View.VISIBLE
        // The player is INVISIBLE rather than GONE during the promo, so it keeps its layout size.
        playerView?.visibility = View.INVISIBLE
    }

    private fun showVideo() {
        showedVideo = true
        promoBg?.visibility = View.GONE
        promoBrand?.visibility = View.GONE
        playerView?.visibility = View.VISIBLE
    }

    private fun hideSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // System bars can be revealed briefly by a swipe, then hide again.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    companion object {
        const val ACTION_FINISH = "com.cymero.musicplayer.TV_CLIP_FINISH"

        /**
         * Volatile because getInstance may be read from threads other than the main one.
         */
        @Volatile
        private var instance: TvClipActivity? = null

        fun getInstance(): TvClipActivity? = instance
    }
}
