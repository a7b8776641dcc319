/*
 * Counts down a sleep timer on the main thread, one tick per second, reports each tick to a single
 * listener, and pauses playback when it reaches zero. startTimer replaces any running timer,
 * resets the player volume and posts a runnable that reschedules itself. During the last 30
 * seconds each tick lowers the player volume, and on finish the volume goes back to full after the
 * pause. cancelTimer removes the pending tick and clears the shared state that isRunning and
 * getRemainingTimeFormatted read.
 */
package com.cymero.musicplayer.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Locale

object SleepTimerManager {

    /**
     * The handler uses the main looper, so ticks, listener calls and player access all run on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var timerRunnable: Runnable? = null

    private var remainingTimeMs: Long = 0L

    private var isTimerActive: Boolean = false

    private var onTickListener: ((isActive: Boolean, remainingTimeFormatted: String) -> Unit)? = null

    var selectedMinutes: Int = 0
        private set

    fun setOnTimerTickListener(listener: ((Boolean, String) -> Unit)?) {
        onTickListener = listener
        // The listener is called at once with the current state, so a new listener can show the
        // timer without waiting for the next tick.
        listener?.invoke(isTimerActive, getRemainingTimeFormatted())
    }

    fun startTimer(context: Context, durationMinutes: Int, onTimerFinished: () -> Unit) {
        // The cancel is silent so the listener gets the new active state below, not a brief
        // inactive one first.
        cancelTimer(notify = false)

        selectedMinutes = durationMinutes
        remainingTimeMs = durationMinutes * 60 * 1000L
        isTimerActive = true

        val appContext = context.applicationContext

        PlayerManager.getRawExoPlayer(appContext)?.volume = 1f

        onTickListener?.invoke(true, getRemainingTimeFormatted())

        timerRunnable = object : Runnable {
            override fun run() {
                // Stops a tick that runs after cancelTimer or the finish branch has cleared the
                // flag.
                if (!isTimerActive) return

                // Fade the volume out over the last 30 seconds
                if (remainingTimeMs in 1..30_000L) {
                    // For example, 15,000 ms left gives volume 0.5, and 1,000 ms left would give
                    // 0.033, which the floor raises to 0.05.
                    val fade = (remainingTimeMs / 30_000f).coerceIn(0.05f, 1f)
                    PlayerManager.getRawExoPlayer(appContext)?.volume = fade
                }

                // With 0 minutes, the first tick lands here at once and pauses playback.
                if (remainingTimeMs <= 0L) {
                    isTimerActive = false
                    selectedMinutes = 0
                    remainingTimeMs = 0L
                    timerRunnable = null

                    val player = PlayerManager.getRawExoPlayer(appContext)
                    PlayerManager.pause()
                    player?.volume = 1f

                    onTickListener?.invoke(false, "")
                    onTimerFinished()
                } else {
                    // The label is sent before the decrement, so a 1-minute timer shows 01:00 down
                    // to 00:01 and pauses on the 61st run, about 60 s after start.
                    onTickListener?.invoke(true, getRemainingTimeFormatted())
                    remainingTimeMs -= 1000L
                    handler.postDelayed(this, 1000)
                }
            }
        }

        handler.post(timerRunnable!!)
    }

    fun cancelTimer(notify: Boolean = true) {
        isTimerActive = false
        selectedMinutes = 0
        remainingTimeMs = 0L
        timerRunnable?.let { handler.removeCallbacks(it) }
        timerRunnable = null

        if (notify) {
            onTickListener?.invoke(false, "")
        }
    }

    fun isRunning(): Boolean = isTimerActive

    fun getRemainingTimeFormatted(): String {
        return if (isTimerActive && remainingTimeMs > 0) {
            // For example, 125,000 ms is 125 s and shows as "02:05"; minutes are not capped, so
            // 120 minutes shows "120:00".
            val totalSeconds = (remainingTimeMs / 1000).coerceAtLeast(0)
            val minutes = totalSeconds / 60
            val seconds = totalSeconds % 60
            String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
        } else {
            ""
        }
    }
}
