package com.cymero.musicplayer.utils

/**
 * Call-vs-music policy, kept free of Android audio so it can be unit-tested.
 *
 * - A real call ([AudioManager.MODE_RINGTONE] / [MODE_IN_CALL] /
 *   [MODE_IN_COMMUNICATION]) is treated as a call in progress.
 * - Playback is resumed only after an interruption has ended and no call is
 *   still active.
 */
object CallPlaybackPolicy {

    /** [AudioManager.MODE_RINGTONE]. */
    const val MODE_RINGTONE = 1

    /** [AudioManager.MODE_IN_CALL]. */
    const val MODE_IN_CALL = 2

    /** [AudioManager.MODE_IN_COMMUNICATION]. */
    const val MODE_IN_COMMUNICATION = 3

    /** [AudioManager.MODE_NORMAL]. */
    const val MODE_NORMAL = 0

    /** True only while a real call (ring / in-call / communication) is active. */
    fun isCallMode(mode: Int): Boolean =
        mode == MODE_RINGTONE || mode == MODE_IN_CALL || mode == MODE_IN_COMMUNICATION

    /**
     * Whether playback may be resumed after a call is handled. Requires that we
     * were previously paused *by an interruption* (so we don't auto-start a
     * player the user had paused themselves) and that no call is still in
     * progress.
     */
    fun shouldResume(pausedForInterruption: Boolean, stillInCall: Boolean): Boolean =
        pausedForInterruption && !stillInCall

    /**
     * Whether an audio-focus loss keeps the resume latch: true only while a call
     * is active.
     */
    fun focusLossKeepsResume(inCall: Boolean): Boolean = inCall
}
