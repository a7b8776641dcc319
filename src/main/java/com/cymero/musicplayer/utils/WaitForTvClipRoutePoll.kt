/*
 * Polls until a TV clip route can be attached through CarCastManager. Each run stops once the
 * attach succeeds, once a clip is on screen, or once maxWait ms of uptime have passed since
 * startedAt. On timeout a cast-only TV falls back to routeCastOnlyTvAudio. Otherwise the poll
 * records itself as pendingClipAttempt and reposts itself to run 800 ms later.
 */
package com.cymero.musicplayer.utils

import android.app.Activity
import android.media.MediaRouter
import android.os.SystemClock

internal class WaitForTvClipRoutePoll(
    private val activity: Activity,
    private val device: CastDeviceItem,
    private val router: MediaRouter,
    private val startedAt: Long,
    private val maxWait: Long,
    private val castOnly: Boolean,
) : Runnable {
    override fun run() {
        if (CarCastManager.tryAttachTvRoute(activity, device, router)) return
        if (CarCastManager.clipOnScreen(activity)) {
            CarCastManager.cancelPendingClipAttempt(activity)
            return
        }
        // startedAt must come from SystemClock.uptimeMillis, or this difference is meaningless.
        if (SystemClock.uptimeMillis() - startedAt >= maxWait) {
            CarCastManager.cancelPendingClipAttempt(activity)
            if (castOnly) CarCastManager.routeCastOnlyTvAudio(activity, device)
            return
        }
        // Poll again until the route shows up or the wait runs out
        CarCastManager.pendingClipAttempt = this
        CarCastManager.mainHandler.postDelayed(this, 800L)
    }
}
