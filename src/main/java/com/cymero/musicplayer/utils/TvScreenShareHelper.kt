/*
 * Shares the app to a TV or second screen: start() opens a cast picker, then waits for a
 * non-default display or desktop mode and, once one is seen, starts the presentation through
 * ClipCastController and runs the caller's callback. Readiness can come from a DisplayManager
 * listener, a broadcast receiver for the desktop-mode enter action, or polls on the main handler,
 * and each path ends in notifyReady, which the readyNotified flag limits to one firing per
 * session. Session state lives in the singleton's fields and is cleared by stopListenersOnly.
 * disconnectScreenShare tears a session down by trying several stop paths in turn, ignoring any
 * that throw.
 */
package com.cymero.musicplayer.utils

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.media.MediaRouter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Display
import com.cymero.musicplayer.TvClipActivity
import java.lang.ref.WeakReference

/**
 * One-tap TV / external display sharing.
 *
 * Opens the system screen-share picker on the main thread, then watches for a
 * secondary display or DEX mode and starts the presentation once one appears.
 */
object TvScreenShareHelper {

    /**
     * True from start() until stopListenersOnly(); listener callbacks, the delayed re-launch,
     * checkReady and launchScreenSharePicker all do nothing while it is false.
     */
    private var active  = false
    /**
     * Caller's callback, run by notifyReady at most once per session and nulled by
     * stopListenersOnly.
     */
    private var onReady: (() -> Unit)? = null
    /**
     * Held weakly so the singleton does not keep the activity alive; notifyReady skips the
     * presentation when it has been collected.
     */
    private var hostRef: WeakReference<Activity>? = null
    private var displayListener: DisplayManager.DisplayListener? = null
    private var dexReceiver: BroadcastReceiver? = null
    private var pickerLaunched  = false
    /**
     * Set by the first notifyReady of a session; later display events, polls, broadcasts and the 6
     * s re-launch check it and return early.
     */
    private var readyNotified   = false

    /**
     * Every delayed check and listener callback is posted here, so the state fields are read and
     * written on the main thread; removeCallbacksAndMessages(null) cancels all of them at once.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Samsung DEX broadcast action strings
    const val ACTION_ENTER_DEX = "android.app.action.ENTER_KNOX_DESKTOP_MODE"
    const val ACTION_EXIT_DEX  = "android.app.action.EXIT_KNOX_DESKTOP_MODE"

    fun isActive() = active

    fun start(activity: Activity, onReady: () -> Unit) {
        // When a display is already there or a presentation is already running, the callback runs
        // at once and nothing is registered or launched.
        if (hasExternalDisplay(activity) || ClipCastController.isPresenting ||
            TvClipActivity.getInstance() != null) {
            try { onReady() } catch (_: Exception) {}
            return
        }

        // Clears any earlier session first, so its listener, receiver and timers are removed
        // before the fields below are overwritten.
        stopListenersOnly()
        active        = true
        readyNotified = false
        pickerLaunched = false
        this.onReady  = onReady
        hostRef       = WeakReference(activity)

        // onReady and hostRef must be set before this, because registering can call notifyReady
        // synchronously when a display or desktop mode already exists; that is why the picker
        // launch below checks readyNotified.
        registerDisplayListener(activity)
        registerDexReceiver(activity)

        // Main thread, immediately — not inside a timer callback — unless a display or DEX mode
        // was already reported ready.
        if (!readyNotified) launchScreenSharePicker(activity)

        // One re-launch if the display has not appeared after a short wait.
        mainHandler.postDelayed({
            // Skips the re-launch after stop() or once ready; otherwise reopens the picker only
            // when no display and no desktop mode has appeared within 6 s.
            if (!active || readyNotified) return@postDelayed
            if (!hasExternalDisplay(activity) && !isDexMode(activity)) {
                launchScreenSharePicker(activity)
            }
        }, 6000L)

        // Re-checks at 800, 2500 and 5000 ms in case no listener event or broadcast arrives; each
        // is a no-op once ready or stopped.
        mainHandler.postDelayed({ checkReady(activity) }, 800L)
        mainHandler.postDelayed({ checkReady(activity) }, 2500L)
        mainHandler.postDelayed({ checkReady(activity) }, 5000L)
    }

    /**
     * Ends the session's watching only; unlike disconnectScreenShare it leaves any running cast
     * connected.
     */
    fun stop() {
        stopListenersOnly()
    }

    /** Turn off Smart View / wireless casting and try to leave DEX. */
    fun disconnectScreenShare(context: Context) {
        // Listeners go first: with active false, display changes caused by the teardown cannot
        // reach notifyReady and restart the presentation.
        stopListenersOnly()
        restoreDefaultMediaRoute(context)
        disconnectWifiDisplayHidden(context)
        sendStopBroadcasts(context)
        tryStopSmartMirroring(context)
        tryExitDex(context)
    }

    private fun stopListenersOnly() {
        active        = false
        onReady       = null
        readyNotified = false
        pickerLaunched = false
        mainHandler.removeCallbacksAndMessages(null)

        // appCtx comes from the host, so if the activity has been collected both are null, the
        // unregister calls are skipped and only the fields are cleared.
        val host = hostRef?.get()
        val appCtx = host?.applicationContext
        val ctx = host ?: appCtx
        displayListener?.let { listener ->
            try { (ctx?.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)?.unregisterDisplayListener(listener) } catch (_: Exception) {}
        }
        displayListener = null

        // The receiver was registered on the application context, so that context is tried first
        // here.
        dexReceiver?.let { recv ->
            try { (appCtx ?: host)?.unregisterReceiver(recv) } catch (_: Exception) {}
        }
        dexReceiver = null
        hostRef = null
    }

    // ── Display detection ─────────────────────────────────────────────

    fun hasExternalDisplay(context: Context): Boolean {
        val dm = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager ?: return false
        // Any display whose id differs from DEFAULT_DISPLAY counts, whatever its kind.
        return dm.displays.any { it.displayId != Display.DEFAULT_DISPLAY }
    }

    /**
     * Finds the "desktopmode" service by name and calls whichever public method named
     * isDesktopMode or getDesktopModeState getMethods lists first; a Boolean result is used as is,
     * otherwise getEnabled is called on the result and an Int of at least 3 means true. A missing
     * service or method, a non-Int, or any exception gives false.
     */
    fun isDexMode(context: Context): Boolean {
        return try {
            val dmService = context.getSystemService("desktopmode") ?: return false
            val method = dmService.javaClass.methods
                .firstOrNull { it.name == "isDesktopMode" || it.name == "getDesktopModeState" }
                ?: return false
            val result = method.invoke(dmService)
            when (result) {
                is Boolean -> result
                else -> result?.javaClass?.methods?.firstOrNull { it.name == "getEnabled" }
                    ?.invoke(result)?.let { it as? Int }?.let { it >= 3 } ?: false
            }
        } catch (_: Exception) { false }
    }

    // ── Smart View / screen-share picker ─────────────────────────────

    /**
     * Opens the system wireless-display / cast picker, trying the Samsung
     * Smart View picker first and then the fallbacks in order.
     */
    fun launchScreenSharePicker(activity: Activity): Boolean {
        // Returns false without opening anything once the session is inactive.
        if (!active) return false

        pickerLaunched = true
        val pm = activity.packageManager

        val smartView = Intent("com.samsung.wfd.LAUNCH_WFD_PICKER_DLG").apply {
            putExtra("show_dialog_once", true)
            putExtra("tag_write_if_success", true)
        }

        // ── Fallbacks ─────────────────────────────────────────────────
        val candidates = listOf(
            // Smart Mirroring app — open the picker card list directly
            Intent().setComponent(ComponentName(
                "com.samsung.android.smartmirroring",
                "com.samsung.android.smartmirroring.SmartMirroringActivity")),
            Intent().setComponent(ComponentName(
                "com.samsung.android.smartmirroring",
                "com.samsung.android.smartmirroring.MirrorActivity")),
            Intent().setPackage("com.samsung.android.smartmirroring")
                .setAction(Intent.ACTION_MAIN),
            // Settings fallbacks
            Intent("android.settings.WIFI_DISPLAY_SETTINGS"),
            Intent("android.settings.CAST_SETTINGS"),
            Intent("android.settings.CAST_SETTINGS")
        )

        // Tries each intent in order and stops at the first startActivity that succeeds. One with
        // an explicit component is started even if it does not resolve, and a throw moves on: if
        // the first action does not resolve and the mirroring app is absent, both component
        // intents throw, the package intent does not resolve, and the wifi display settings screen
        // opens.
        for (intent in listOf(smartView) + candidates) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (intent.resolveActivity(pm) != null || intent.component != null) {
                    activity.startActivity(intent)
                    return true
                }
            } catch (_: Exception) {}
        }
        // False only when no intent could be started.
        return false
    }

    // ── Screen-share stop helpers ──

    /** Switch the video and audio media routes back to the default route. */
    private fun restoreDefaultMediaRoute(context: Context) {
        try {
            val router = context.getSystemService(Context.MEDIA_ROUTER_SERVICE) as? MediaRouter
            val defaultRoute = router?.defaultRoute ?: return
            // Both the live video and the live audio route are moved, so neither stays on a cast
            // route.
            router.selectRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, defaultRoute)
            router.selectRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, defaultRoute)
        } catch (_: Exception) {}
    }

    /**
     * Best-effort: call hidden DisplayManager.disconnectWifiDisplay() if exposed,
     * then clear the wifi_display_on setting.
     */
    private fun disconnectWifiDisplayHidden(context: Context) {
        try {
            val dm = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager ?: return
            // Scans public methods for a no-argument disconnectWifiDisplay, matching the name
            // case-insensitively; a failure on one method is ignored and the scan goes on.
            for (m in dm.javaClass.methods) {
                try {
                    if (m.name.equals("disconnectWifiDisplay", ignoreCase = true) &&
                        m.parameterTypes.isEmpty()) {
                        m.isAccessible = true
                        m.invoke(dm)
                        continue
                    }
                    if (m.name.equals("disconnectWifiDisplay", ignoreCase = true) &&
                        m.parameterTypes.size == 1) {
                        // The one-argument variant is left alone.
                    }
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
        try {
            // Writing Settings.Global throws for apps without the needed permission; that
            // exception is ignored.
            Settings.Global.putInt(context.contentResolver, "wifi_display_on", 0)
        } catch (_: Exception) {}
    }

    private fun sendStopBroadcasts(context: Context) {
        val actions = listOf(
            "com.samsung.intent.action.STOP_WFD",
            "com.sec.android.intent.action.WFD_STOP",
            "com.samsung.intent.action.WIFI_DISPLAY_REQ",
            "com.samsung.android.smartmirroring.action.DISCONNECT",
            "com.samsung.android.smartmirroring.STOP",
            "com.samsung.android.desktopmode.action.EXIT_DESKTOP_MODE",
            ACTION_EXIT_DEX
        )
        // Each broadcast is sent in its own try, so one failure does not stop the rest.
        for (action in actions) {
            try {
                val intent = Intent(action)
                // Only this action carries extras.
                if (action == "com.samsung.intent.action.WIFI_DISPLAY_REQ") {
                    intent.putExtra("state", 0)
                    intent.putExtra("android.intent.extra.WIFI_DISPLAY", false)
                }
                context.sendBroadcast(intent)
            } catch (_: Exception) {}
        }
    }

    private fun tryStopSmartMirroring(context: Context) {
        try {
            val stopService = Intent().setComponent(ComponentName(
                "com.samsung.android.smartmirroring",
                "com.samsung.android.smartmirroring.SmartMirroringService"))
            // A failure to stop the service is ignored, and the activity intents below are still
            // tried.
            context.stopService(stopService)
        } catch (_: Exception) {}

        val disconnects = listOf(
            Intent("com.samsung.wfd.LAUNCH_WFD_PICKER_DLG").apply {
                putExtra("disconnect_only", true)
                putExtra("show_dialog_once", false)
                putExtra("cause_by_settings", true)
            },
            Intent().setComponent(ComponentName(
                "com.samsung.android.smartmirroring",
                "com.samsung.android.smartmirroring.SmartMirroringActivity")).apply {
                putExtra("finish", true)
                putExtra("disconnect", true)
                putExtra("disconnect_only", true)
            }
        )
        // Same rule as the picker: the first intent that resolves or names a component is started,
        // then the loop breaks; a throw moves on to the next.
        for (intent in disconnects) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                if (intent.resolveActivity(context.packageManager) != null || intent.component != null) {
                    context.startActivity(intent)
                    break
                }
            } catch (_: Exception) {}
        }
    }

    private fun tryExitDex(context: Context) {
        try {
            val dmService = context.getSystemService("desktopmode") ?: return
            for (m in dmService.javaClass.methods) {
                try {
                    if (m.parameterTypes.size != 1 || m.parameterTypes[0] != Boolean::class.javaPrimitiveType) continue
                    // Invokes every public one-boolean method whose lowercased name has "desktop"
                    // plus "set", "enable", "disable" or "mode"; for example
                    // setDesktopMode(boolean) becomes "setdesktopmode", matches "desktop" and
                    // "set", lacks "disable", and is called with false.
                    val n = m.name.lowercase()
                    if (!n.contains("desktop")) continue
                    if (!(n.contains("set") || n.contains("enable") || n.contains("disable") || n.contains("mode"))) continue
                    m.isAccessible = true
                    // A "disable" setter takes true; every other setter takes false to leave desktop mode.
                    m.invoke(dmService, n.contains("disable"))
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }

    // ── Display / DEX listeners (main thread only) ───────────────────

    @Suppress("DEPRECATION")
    private fun registerDisplayListener(activity: Activity) {
        // Added and changed displays post checkReady; removals are ignored. Passing mainHandler
        // keeps the callbacks on the main thread.
        val dm = activity.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager ?: return
        val listener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(id: Int) {
                if (active) mainHandler.post { checkReady(activity) }
            }
            override fun onDisplayRemoved(id: Int) {}
            override fun onDisplayChanged(id: Int) {
                if (active) mainHandler.post { checkReady(activity) }
            }
        }
        displayListener = listener
        try { dm.registerDisplayListener(listener, mainHandler) } catch (_: Exception) {}

        // Covers a display or desktop mode that existed before the listener was registered and so
        // will raise no event.
        if (hasExternalDisplay(activity) || isDexMode(activity)) notifyReady()
    }

    /**
     * Registered on the application context; the enter action calls notifyReady directly, and the
     * exit action is received but ignored.
     */
    private fun registerDexReceiver(activity: Activity) {
        val appCtx = activity.applicationContext
        val recv = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                when (intent?.action) {
                    ACTION_ENTER_DEX -> notifyReady()
                    ACTION_EXIT_DEX -> {}
                }
            }
        }
        dexReceiver = recv
        val filter = IntentFilter().apply {
            addAction(ACTION_ENTER_DEX)
            addAction(ACTION_EXIT_DEX)
        }
        try {
            // From Android 13 a runtime receiver needs an explicit export flag; EXPORTED lets
            // broadcasts from other apps reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                appCtx.registerReceiver(recv, filter, Context.RECEIVER_EXPORTED)
            else
                appCtx.registerReceiver(recv, filter)
        } catch (_: Exception) {
            // Cleared on failure so stopListenersOnly does not try to unregister a receiver that
            // was never registered.
            dexReceiver = null
        }
    }

    private fun checkReady(activity: Activity) {
        if (!active || readyNotified) return
        if (hasExternalDisplay(activity) || isDexMode(activity)) notifyReady()
    }

    private fun notifyReady() {
        if (readyNotified) return
        // Set before the calls below, so an event raised while they run cannot start a second
        // presentation or call back twice.
        readyNotified = true
        val host = hostRef?.get()
        // The presentation needs a live, non-finishing activity; the callback below still runs
        // when it is skipped.
        if (host != null && !host.isFinishing) {
            try {
                ClipCastController.startOnAnyExternalDisplay(host)
            } catch (_: Exception) {}
        }
        // Read into a local first, since the callback may call stop(), which nulls the field; its
        // exceptions are ignored.
        val cb = onReady
        if (cb != null) {
            try {
                cb.invoke()
            } catch (_: Exception) {}
        }
    }
}
