/*
 * Keeps the picker's list in step with MediaRouter. Every added or changed route is parsed by
 * CarCastManager.parseMediaRoute, and a non-null item is merged by addOrUpdatePickerDevice into
 * foundDevices and the picker views passed at construction.
 */
package com.cymero.musicplayer.utils

import android.app.Activity
import android.media.MediaRouter
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

/** Picker 侧 MediaRouter callback。 */
class DevicePickerRouteCallback(
    private val activity: Activity,
    private val foundDevices: MutableList<CastDeviceItem>,
    private val txtStatus: TextView,
    private val recycler: RecyclerView,
    private val emptyView: View,
    private val txtEmptyTitle: TextView,
    private val txtEmptyDesc: TextView,
    private val adapter: CastDeviceAdapter,
    private val cardActive: CardView,
    private val cardLast: CardView,
    private val txtConnectedName: TextView,
    private val txtConnectedMode: TextView,
    private val txtLastName: TextView
) : MediaRouter.SimpleCallback() {

    override fun onRouteAdded(router: MediaRouter?, info: MediaRouter.RouteInfo?) {
        // A null route, or a route that parses to null, leaves the list and views untouched.
        info?.let { CarCastManager.parseMediaRoute(activity, it) }
            ?.let { CarCastManager.addOrUpdatePickerDevice(foundDevices, activity, txtStatus,
                recycler, emptyView, txtEmptyTitle, txtEmptyDesc, adapter, cardActive, cardLast, txtConnectedName,
                txtConnectedMode, txtLastName, it) }
    }

    /**
     * Changes use the same merge as additions, so a route already listed is passed to
     * addOrUpdatePickerDevice again rather than being filtered out here.
     */
    override fun onRouteChanged(router: MediaRouter?, info: MediaRouter.RouteInfo?) {
        info?.let { CarCastManager.parseMediaRoute(activity, it) }
            ?.let { CarCastManager.addOrUpdatePickerDevice(foundDevices, activity, txtStatus,
                recycler, emptyView, txtEmptyTitle, txtEmptyDesc, adapter, cardActive, cardLast, txtConnectedName,
                txtConnectedMode, txtLastName, it) }
    }
}
