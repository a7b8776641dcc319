/*
 * Polls CarCastManager.tryFinishClipScan every 350 ms until it returns true. After 4500 ms of
 * uptime since startedAt, it cancels the pending attempt and falls back to beginLink with false
 * and a null argument.
 */
package com.cymero.musicplayer.utils

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.media.MediaRouter
import android.os.SystemClock

class ClipPollRunnable(
    private val activity: Activity,
    private val device: CastDeviceItem,
    private val bluetooth: BluetoothDevice,
    private val router: MediaRouter,
    private val startedAt: Long
) : Runnable {
    override fun run() {
        if (CarCastManager.tryFinishClipScan(activity, device, bluetooth,router)) {
            return
        }
        // Example: with startedAt 1000 and uptime 5600, 4600 is at least 4500, so polling stops
        // and the fallback runs.
        if (SystemClock.uptimeMillis() - startedAt >= 4500L) {
            CarCastManager.cancelPendingClipAttempt(activity)
            CarCastManager.beginLink(activity, device, false, null, bluetooth)
        } else{
            CarCastManager.pendingClipAttempt = this
            CarCastManager.mainHandler.postDelayed(this, 350L)
        }
    }
}
