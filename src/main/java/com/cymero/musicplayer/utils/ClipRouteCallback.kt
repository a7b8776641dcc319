/*
 * Whenever MediaRouter reports a route added or changed, retries CarCastManager.tryFinishClipScan
 * with the activity, device, Bluetooth device and router stored at construction; the Boolean
 * result is dropped here.
 */
package com.cymero.musicplayer.utils

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.media.MediaRouter

class ClipRouteCallback(
    private val activity: Activity,
    private val device: CastDeviceItem,
    private val bluetooth: BluetoothDevice,
    private val router: MediaRouter
) : MediaRouter.SimpleCallback() {
    override fun onRouteAdded(mediaRouter: MediaRouter?, routeInfo: MediaRouter.RouteInfo?) {
        CarCastManager.tryFinishClipScan(activity, device, bluetooth, router)
    }

    override fun onRouteChanged(mediaRouter: MediaRouter?, routeInfo: MediaRouter.RouteInfo?) {
        CarCastManager.tryFinishClipScan(activity, device, bluetooth, router)
    }
}
