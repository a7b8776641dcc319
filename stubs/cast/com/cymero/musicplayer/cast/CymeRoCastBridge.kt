/*
 * Every method ignores its arguments and does nothing or returns false.
 */
package com.cymero.musicplayer.cast

import android.content.Context

/**
 * Bridge to a Google Cast (Chromecast) remote-playback session.
 *
 * Stands in for the Cast framework (play-services-cast-framework), which this build does not
 * have: without it no Cast session can be opened, so [isSessionActive] stays false and
 * PlayerManager keeps playing locally. Cast-only TVs are still reached through CarCastManager
 * (their media route and external display).
 */
object CymeRoCastBridge {

    fun warmUp(ctx: Context) = Unit

    fun isSessionActive(): Boolean = false

    fun onLocalTrackChanged(ctx: Context) = Unit

    fun pause() = Unit

    fun play() = Unit

    fun isRemotePlaying(): Boolean = false

    fun seekTo(pos: Long) = Unit

    fun togglePlayPause(): Boolean = false
}
