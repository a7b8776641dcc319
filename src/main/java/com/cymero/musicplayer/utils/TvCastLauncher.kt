/*
 * Starts and stops showing TvClipActivity on a secondary display. startClipOnTv resets the attempt
 * count, asks TvClipLoader for the current track's video, and calls tryLaunch now and again at
 * four delays on a shared main-thread handler. Each try launches on a found non-default display or
 * falls back to ClipCastController. stopClipOnTv clears every pending try, cancels loading and
 * closes the clip activity both directly and by broadcast.
 */
package com.cymero.musicplayer.utils

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Display
import com.cymero.musicplayer.TvClipActivity

object TvCastLauncher {

    /**
     * Shared by every scheduled retry, so stopClipOnTv can drop all pending tries with a single
     * call.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var launchAttempts = 0

    fun startClipOnTv(activity: Activity) {
        launchAttempts = 0
        TvClipLoader.ensureVideoForCurrentTrack(activity)
        tryLaunch(activity)
        // Retry a few times while the external display may still be connecting
        mainHandler.postDelayed({ tryLaunch(activity) }, 1200L)
        mainHandler.postDelayed({ tryLaunch(activity) }, 3000L)
        mainHandler.postDelayed({ tryLaunch(activity) }, 6000L)
        mainHandler.postDelayed({ tryLaunch(activity) }, 12000L)
    }

    fun stopClipOnTv(context: Context) {
        mainHandler.removeCallbacksAndMessages(null)
        TvClipLoader.cancel()
        try {
            TvClipActivity.getInstance()?.finish()
        } catch (_: Exception) {}
        try {
            context.sendBroadcast(Intent("com.cymero.musicplayer.TV_CLIP_FINISH"))
        } catch (_: Exception) {}
    }

    private fun tryLaunch(activity: Activity) {
        // Each scheduled try checks again, so retries do nothing once clip casting has ended or
        // the activity is finishing.
        if (!CarCastManager.isCastingClip() || activity.isFinishing) return
        val ext = findExternalDisplay(activity)
        if (ext != null && ext.displayId != 0) {
            launchOnDisplay(activity, ext.displayId)
            return
        }
        ClipCastController.startOnAnyExternalDisplay(activity)
        TvClipLoader.ensureVideoForCurrentTrack(activity)
        launchAttempts++
    }

    private fun findExternalDisplay(context: Context): Display? {
        val dm = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager ?: return null
        val external = dm.displays.filter { it.displayId != Display.DEFAULT_DISPLAY }
        // Preference order is a presentation display, then one whose state is on, then any
        // non-default display; null when there are none.
        return external.firstOrNull { d -> (d.flags and Display.FLAG_PRESENTATION) != 0 }
            ?: external.firstOrNull { d -> d.state == Display.STATE_ON }
            ?: external.firstOrNull()
    }

    private fun launchOnDisplay(context: Context, displayId: Int) {
        // Choosing the launch display with setLaunchDisplayId needs API 26 (O), so older devices
        // skip the launch but still request the video below.
        if (displayId == Display.DEFAULT_DISPLAY || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val intent = Intent(context, TvClipActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            val opts = ActivityOptions.makeBasic()
            opts.setLaunchDisplayId(displayId)
            context.startActivity(intent, opts.toBundle())
        } catch (_: Exception) {}
        TvClipLoader.ensureVideoForCurrentTrack(context)
    }
}
