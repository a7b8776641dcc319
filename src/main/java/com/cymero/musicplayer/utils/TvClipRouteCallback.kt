/*
 * Whenever MediaRouter reports a route added or changed, retries CarCastManager.tryAttachTvRoute
 * with the activity, device and router given at construction.
 */
package com.cymero.musicplayer.utils

import android.app.Activity
import android.media.MediaRouter

class TvClipRouteCallback(
    private val activity: Activity,
    private val device: CastDeviceItem,
    private val router: MediaRouter
) : MediaRouter.SimpleCallback() {
    override fun onRouteAdded(mediaRouter: MediaRouter?, routeInfo: MediaRouter.RouteInfo?) {
        CarCastManager.tryAttachTvRoute(activity, device,router)
    }

    override fun onRouteChanged(mediaRouter: MediaRouter?, routeInfo: MediaRouter.RouteInfo?) {
        CarCastManager.tryAttachTvRoute(activity, device,router)
    }
}
