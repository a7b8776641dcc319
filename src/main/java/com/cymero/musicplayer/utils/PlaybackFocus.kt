/*
 * Pauses and resumes playback around audio focus changes and phone calls, keeping all state in one
 * shared object. The player first hands over two callbacks through bind: one pauses and reports
 * whether anything was playing, the other resumes. Focus changes reach focusListener, and on API S
 * and later audio mode changes reach onAudioMode. Both pause through the callback and set
 * resumeAfterInterrupt only when a pause really happened. resumeIfAllowed later posts the resume
 * when CallPlaybackPolicy allows it. sync or onPlaybackStarted must run first so that an
 * AudioManager is cached for requestGain and callActive.
 */
package com.cymero.musicplayer.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * Local audio focus: pauses playback on focus loss and during calls,
 * resumes afterwards when allowed.
 */
object PlaybackFocus {
    /**
     * Focus callbacks on API O and later and every posted resume run on this main-looper handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var audioManager: AudioManager? = null
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Set only by interruptions, never by the user; userPaused, abandon, a final focus loss or a
     * posted resume clear it.
     */
    private var resumeAfterInterrupt = false
    private var modeListenerAttached = false
    private var inCall = false
    /**
     * Allows only one re-request after AUDIOFOCUS_LOSS, so a second loss in a row gives up instead
     * of looping.
     */
    private var focusRetry = false
    private var pauseIfPlaying: (() -> Boolean)? = null
    private var resumePlayback: (() -> Unit)? = null

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            // Duckable losses pause too instead of lowering the volume, and resume is remembered
            // only if something was playing.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            -> if (pauseIfPlaying?.invoke() == true) {
                resumeAfterInterrupt = true
            }

            AudioManager.AUDIOFOCUS_LOSS -> {
                // When the policy keeps resume for this call state, the loss is handled like a
                // transient one, so playback can return later.
                if (CallPlaybackPolicy.focusLossKeepsResume(callActive())) {
                    if (pauseIfPlaying?.invoke() == true) resumeAfterInterrupt = true
                    return@OnAudioFocusChangeListener
                }
                // Try once to regain focus before giving up.
                if (!focusRetry) {
                    focusRetry = true
                    if (requestGain()) return@OnAudioFocusChangeListener
                }
                // The retry was already spent or refused, so any pending resume is dropped and
                // playback stays paused.
                focusRetry = false
                resumeAfterInterrupt = false
                pauseIfPlaying?.invoke()
            }

            AudioManager.AUDIOFOCUS_GAIN -> {
                focusRetry = false
                // A gain during a call does nothing; the resume waits for onAudioMode to see the
                // call end.
                if (callActive()) return@OnAudioFocusChangeListener
                resumeIfAllowed()
            }
        }
    }

    fun bind(pauseIfPlaying: () -> Boolean, resumePlayback: () -> Unit) {
        PlaybackFocus.pauseIfPlaying = pauseIfPlaying
        PlaybackFocus.resumePlayback = resumePlayback
    }

    fun isInCall(): Boolean = callActive()

    fun sync(context: Context) {
        ensureAudio(context)
    }

    fun userPaused() {
        resumeAfterInterrupt = false
    }

    fun onPlaybackStarted(context: Context) {
        ensureAudio(context)
        if (inCall) {
            if (pauseIfPlaying?.invoke() == true) resumeAfterInterrupt = true
            return
        }
        requestGain()
    }

    fun holdUntilCallEnds() {
        resumeAfterInterrupt = true
    }

    fun abandon(context: Context?) {
        resumeAfterInterrupt = false
        focusRetry = false
        val am = audioManager
            ?: (context?.applicationContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)
            ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest?.let { am.abandonAudioFocusRequest(it) }
        } else {
            @Suppress("DEPRECATION")
            am.abandonAudioFocus(focusListener)
        }
    }

    private fun ensureAudio(context: Context) {
        // Once a manager is cached, later calls return here, so the mode listener is attached at
        // most once.
        if (audioManager != null) return
        val app = context.applicationContext
        audioManager = app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (modeListenerAttached) return
        val am = audioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.addOnModeChangedListener(ContextCompat.getMainExecutor(app)) { mode ->
                onAudioMode(mode)
            }
            // Applies the current mode at once, so a call already under way pauses playback.
            onAudioMode(am.mode)
            modeListenerAttached = true
        }
    }

    private fun callActive(): Boolean {
        // Reads the live mode as well as the cached flag, which covers devices below S where no
        // listener updates inCall.
        val modeInCall = audioManager?.mode?.let { CallPlaybackPolicy.isCallMode(it) } == true
        return modeInCall || inCall
    }

    private fun onAudioMode(mode: Int) {
        val active = CallPlaybackPolicy.isCallMode(mode)
        if (active) {
            inCall = true
            if (pauseIfPlaying?.invoke() == true) resumeAfterInterrupt = true
        } else {
            inCall = false
            resumeIfAllowed()
        }
    }

    private fun resumeIfAllowed() {
        if (!CallPlaybackPolicy.shouldResume(resumeAfterInterrupt, inCall)) return
        resumeAfterInterrupt = false
        // Posting runs the resume after the current callback returns, not inside it.
        handler.post { resumePlayback?.invoke() }
    }

    private fun requestGain(): Boolean {
        val am = audioManager ?: return false
        val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request is built once and kept, so abandon releases the same object.
            val req = focusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                )
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(focusListener, handler)
                .build()
                .also { focusRequest = it }
            am.requestAudioFocus(req)
        } else {
            @Suppress("DEPRECATION")
            am.requestAudioFocus(
                focusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN,
            )
        }
        // A delayed grant counts as false here; its gain arrives later through focusListener.
        return granted == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }
}
