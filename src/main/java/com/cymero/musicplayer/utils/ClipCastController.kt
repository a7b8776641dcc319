/*
 * Shows a video presentation on an external display for the length of a cast session, with all of
 * its work running on the main thread. begin resets any earlier session and registers MediaRouter
 * and DisplayManager callbacks. It then calls tryAttachPresentation at once and again at 0.7, 1.8,
 * 4 and 8 seconds, and at 20 seconds it reports failure once if nothing is showing.
 * tryAttachPresentation picks a display through resolveDisplay, replaces any presentation on
 * another display, and then binds the player or shows the promo. All state lives in this singleton
 * and is torn down by stopInternal, and the active flag makes late callbacks do nothing.
 */
package com.cymero.musicplayer.utils

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaRouter
import android.os.Handler
import android.os.Looper
import android.view.Display
import androidx.media3.common.Player
import java.lang.ref.WeakReference

/**
 * Clip cast via MediaRouter: shows a [ClipCastPresentation] on the external display of the
 * selected route, or on any external display when no route matches.
 */
object ClipCastController {

    /**
     * Obtained in begin from the host activity and cleared on stop; null when the service is
     * unavailable.
     */
    private var mediaRouter: MediaRouter? = null
    private var routeCallback: MediaRouter.SimpleCallback? = null
    private var displayListener: DisplayManager.DisplayListener? = null
    /**
     * The presentation now attached, or null; only tryAttachPresentation sets it, and
     * dismissPresentation clears it.
     */
    internal var presentation: ClipCastPresentation? = null
    /**
     * Route the session targets; route callbacks update it so that resolveDisplay reads its
     * current presentation display.
     */
    internal var selectedRoute: MediaRouter.RouteInfo? = null

    /** True after [start] until [stop] — even while waiting for an external display surface. */
    internal var active: Boolean = false
        private set

    /** True while waiting for an external display to appear. */
    private var waitingForDisplay: Boolean = false

    /**
     * Weak, so the singleton does not keep a finished activity alive; a cleared reference makes
     * tryAttachPresentation return early.
     */
    private var hostRef: WeakReference<Activity>? = null
    private var onFailed: (() -> Unit)? = null
    /**
     * Makes notifyFailed run the failure callback at most once per session; begin resets it.
     */
    private var failureNotified: Boolean = false
    /**
     * All retries and display-listener work post here, and stopInternal removes every pending
     * message, including the 20-second failure check.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Called with true when a presentation is attached and with false when it is dismissed. */
    var onPresentationChanged: ((Boolean) -> Unit)? = null

    /**
     * False when no presentation exists or it has been dismissed.
     */
    val isPresenting: Boolean get() = presentation?.isShowing == true
    val isActive: Boolean get() = active

    /**
     * Starts a session for one route and asks MediaRouter to select it as the live-video route.
     */
    fun start(activity: Activity, route: MediaRouter.RouteInfo, onFailed: (() -> Unit)? = null) {
        begin(activity, route, onFailed, selectRoute = true)
    }

    /** Fallback: present on the first external display without a MediaRouter route.
     *  A short watch window still covers displays announced a few seconds late. */
    fun startOnAnyExternalDisplay(activity: Activity, onFailed: (() -> Unit)? = null) {
        begin(activity, route = null, onFailed = onFailed, selectRoute = false)
    }

    private fun begin(activity: Activity, route: MediaRouter.RouteInfo?,
                      onFailed: (() -> Unit)?, selectRoute: Boolean) {
        // Reset but keep new active state
        stopInternal(keepRoute = false)
        // Must come after stopInternal, which clears active, onFailed and the handler queue.
        active = true
        waitingForDisplay = true
        failureNotified = false
        this.onFailed   = onFailed
        hostRef         = WeakReference(activity)
        selectedRoute = route
        mediaRouter = activity.getSystemService(Context.MEDIA_ROUTER_SERVICE) as? MediaRouter

        // The callbacks capture the route argument: when it is null, any route change triggers an
        // attach attempt and unselection is ignored.
        routeCallback = object : MediaRouter.SimpleCallback() {
            override fun onRouteChanged(router: MediaRouter?, info: MediaRouter.RouteInfo?) {
                if (!active) return
                // Adopts the updated RouteInfo for the matched route so that its presentation
                // display is current.
                if (route == null || (info != null && isSameRoute(info, selectedRoute))) {
                    if (info != null) selectedRoute = info
                    tryAttachPresentation()
                }
            }
            override fun onRouteSelected(router: MediaRouter?, type: Int, info: MediaRouter.RouteInfo?) {
                if (!active) return
                if (info != null) {
                    selectedRoute = info
                    tryAttachPresentation()
                }
            }
            override fun onRouteUnselected(router: MediaRouter?, type: Int, info: MediaRouter.RouteInfo?) {
                if (!active) return
                // Dismissal leaves the session active, so later route or display events can attach
                // a presentation again.
                if (route != null && isSameRoute(info, selectedRoute)) {
                    dismissPresentation()
                }
            }
        }
        // Failures while registering or selecting are swallowed; the display listener and the
        // timed retries still run.
        try {
            mediaRouter?.addCallback(
                MediaRouter.ROUTE_TYPE_LIVE_AUDIO or MediaRouter.ROUTE_TYPE_LIVE_VIDEO,
                routeCallback!!,
                MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN
            )
            // Only start passes selectRoute as true; the fallback leaves the system's current
            // route as it is.
            if (selectRoute && route != null) mediaRouter?.selectRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, route)
        } catch (_: Exception) {}

        // Display listener — catches displays that register a beat after route selection
        registerDisplayListener(activity)

        // Example: a display that appears 3 seconds after begin is picked up by the 4000 ms retry
        // if no listener event caught it first.
        tryAttachPresentation()
        mainHandler.postDelayed({ tryAttachPresentation() }, 700L)
        mainHandler.postDelayed({ tryAttachPresentation() }, 1800L)
        mainHandler.postDelayed({ tryAttachPresentation() }, 4000L)
        mainHandler.postDelayed({ tryAttachPresentation() }, 8000L)
        // If no Presentation appeared by now, treat as failure.
        mainHandler.postDelayed({
            waitingForDisplay = false
            // If stop ran earlier, this message was already removed; a presentation attached
            // before then suppresses the failure.
            if (active && !isPresenting) notifyFailed()
        }, 20_000L)
    }

    /**
     * Events arrive on mainHandler and each posts an attach attempt, since an added or changed
     * display may now resolve.
     */
    private fun registerDisplayListener(activity: Activity) {
        val dm = activity.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        val listener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) {
                if (active) mainHandler.post { tryAttachPresentation() }
            }
            override fun onDisplayChanged(displayId: Int) {
                if (active) mainHandler.post { tryAttachPresentation() }
            }
            override fun onDisplayRemoved(displayId: Int) {
                if (!active) return
                mainHandler.post {
                    // Dismisses only when the removed display is the one in use, then looks for
                    // another external display.
                    val current = presentation?.display?.displayId
                    if (current != null && current == displayId) {
                        dismissPresentation()
                    }
                    tryAttachPresentation()
                }
            }
        }
        displayListener = listener
        if (dm != null) {
            try {
                dm.registerDisplayListener(listener, mainHandler)
            } catch (_: Exception) {}
        }
    }

    /**
     * Clears onFailed before invoking it so a re-entrant call cannot run it again; exceptions from
     * the callback are swallowed.
     */
    private fun notifyFailed() {
        if (failureNotified) return
        failureNotified = true
        onFailed?.let { cb ->
            onFailed = null
            try { cb.invoke() } catch (_: Exception) {}
        }
    }

    /**
     * Ends the session and selects the router's default route for live video.
     */
    fun stop() {
        stopInternal(keepRoute = false)
    }

    /** Binds the player to the presentation while it is showing. */
    fun bindPlayer(player: Player?) {
        // Does nothing while no presentation is showing; a new presentation gets the player inside
        // tryAttachPresentation.
        presentation?.takeIf { it.isShowing }?.bindPlayer(player)
    }

    /** Releases the presentation's video surface. */
    fun releasePlayerSurface() {
        presentation?.releasePlayerSurface()
    }

    /** Shows the promo on the running presentation. No-op when no presentation. */
    fun showPromo() {
        presentation?.showPromo()
    }

    /**
     * Idempotent: when the resolved display already hosts a showing presentation, it only clears
     * waitingForDisplay, so the repeated retries do not recreate it.
     */
    internal fun tryAttachPresentation() {
        if (!active) return
        val activity = hostRef?.get() ?: return
        if (activity.isFinishing) return
        // With no display yet, waitingForDisplay stays set and a later retry or listener event
        // tries again.
        val target = resolveDisplay(activity) ?: return
        val existing = presentation
        if (existing != null && existing.isShowing && existing.display?.displayId == target.displayId) {
            waitingForDisplay = false
            return
        }
        // Replaces a presentation on another display, or one no longer showing, and reports false
        // before the true below.
        dismissPresentation()
        try {
            val p = ClipCastPresentation(activity, target)
            p.show()
            presentation = p
            waitingForDisplay = false
            onPresentationChanged?.invoke(true)
            // Bind only when a player already exists; otherwise show the promo.
            val player = PlayerManager.getRawExoPlayer(activity)
            if (player != null) p.bindPlayer(player) else p.showPromo()
        } catch (e: Exception) {
            // When show throws, the session stays active and waitingForDisplay is unchanged, so
            // the next retry may succeed.
            presentation = null
        }
    }

    /**
     * Order of preference: the selected route's own display, then a router route matching it by
     * identity or name, then the router's selected live-video route, then any external display.
     */
    private fun resolveDisplay(context: Context): Display? {
        selectedRoute?.presentationDisplay?.let { return it }
        mediaRouter?.let { router ->
            for (i in 0 until router.routeCount) {
                val r = router.getRouteAt(i)
                // Skips a route unless it is the selected route or CarLinkPolicy.namesMatch
                // accepts its name against the selected route's name.
                if (!isSameRoute(r, selectedRoute) &&
                    !CarLinkPolicy.namesMatch(r.name?.toString().orEmpty(),
                        selectedRoute?.name?.toString().orEmpty())) continue
                r.presentationDisplay?.let { return it }
            }
            try {
                router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO)
                    ?.presentationDisplay
                    ?.let { return it }
            } catch (_: Exception) {}
        }
        val dm = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager ?: return null
        // Leaves out the built-in screen, then prefers presentation-capable, then switched-on,
        // then any. Example: displays 0, 2 (on, no flag) and 3 (flag) yield display 3.
        val external = dm.displays.filter { it.displayId != Display.DEFAULT_DISPLAY }
        return external.firstOrNull { (it.flags and Display.FLAG_PRESENTATION) != 0 }
            ?: external.firstOrNull { it.state == Display.STATE_ON }
            ?: external.firstOrNull()
    }

    internal fun dismissPresentation() {
        try { presentation?.dismiss() } catch (_: Exception) {}
        presentation = null
        // Called with false even when nothing was showing, including during stopInternal.
        onPresentationChanged?.invoke(false)
    }

    /**
     * Clears the flags and pending retries first so no posted attempt can revive the session, then
     * removes the presentation and both listeners.
     */
    private fun stopInternal(keepRoute: Boolean) {
        active = false
        waitingForDisplay = false
        onFailed = null
        mainHandler.removeCallbacksAndMessages(null)

        dismissPresentation()
        // Needs the host activity to reach DisplayManager; if the activity was already collected,
        // the listener reference is just dropped.
        val activity = hostRef?.get()
        (activity?.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
            ?.let { dm -> displayListener?.let { try { dm.unregisterDisplayListener(it) } catch (_: Exception) {} } }
        displayListener = null

        routeCallback?.let { try { mediaRouter?.removeCallback(it) } catch (_: Exception) {} }
        routeCallback = null

        // With keepRoute false, selects the router's default route for live video, ending the
        // route chosen in start.
        if (!keepRoute) {
            try {
                val pick = mediaRouter?.defaultRoute
                if (pick != null) mediaRouter?.selectRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, pick)
            } catch (_: Exception) {}
        }
        selectedRoute = null
        mediaRouter = null
        hostRef = null
    }

    /**
     * Matches by reference, else by a non-blank name ignoring case, else by
     * CarLinkPolicy.namesMatch; when a has a blank name, only the same object matches.
     */
    internal fun isSameRoute(a: MediaRouter.RouteInfo?, b: MediaRouter.RouteInfo?): Boolean {
        if (a == null || b == null) return false
        if (a == b) return true
        val na = a.name?.toString().orEmpty()
        return na.isNotBlank() && (na.equals(b.name?.toString().orEmpty(), true) ||
                CarLinkPolicy.namesMatch(na, b.name?.toString().orEmpty()))
    }
}
