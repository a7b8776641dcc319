/*
 * Refreshes the sleep timer dialog title every second, reposting itself on the activity handler
 * until the dialog closes.
 */
package com.cymero.musicplayer

import android.app.AlertDialog

class SleepTimerTitleUpdateRunnable(
    private val dialog: AlertDialog,
    private val activity: FullPlayerActivity
) : Runnable {

    override fun run() {
        if (dialog.isShowing) {
            dialog.setTitle(buildSleepTimerTitle())
            activity.handler.postDelayed(this, 1_000L)
        }
    }
}
