/*
 * On each broadcast it receives while the dialog is showing, refreshes the picker's device list.
 * Connected Bluetooth devices are added through CarCastManager.addConnectedBluetooth, a new
 * classic discovery is started, and every current MediaRouter route is parsed and merged. All
 * items go through addOrUpdatePickerDevice into foundDevices and the views given at construction.
 */
package com.cymero.musicplayer.utils

import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.MediaRouter
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

/** 周期扫描 tick：对话框显示时刷新蓝牙与 MediaRouter 设备。 */
class DevicePickerRadioReceiver(
    private val dialog: Dialog,
    private val bluetoothAdapter: BluetoothAdapter?,
    private val activity: Activity,
    private val mediaRouter: MediaRouter?,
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
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A dismissed dialog turns the tick into a no-op, so no scan is started after the picker
        // closes.
        if (!dialog.isShowing) return
        try {
            // This local val shadows the adapter property, so the lambda below must write
            // this.adapter to reach the CastDeviceAdapter.
            val adapter = bluetoothAdapter
            // A scan already in progress is not restarted; a missing or disabled adapter skips the
            // Bluetooth part only.
            if (adapter != null && adapter.isEnabled && !adapter.isDiscovering) {
                CarCastManager.addConnectedBluetooth(activity, adapter) {
                    CarCastManager.addOrUpdatePickerDevice(foundDevices, activity, txtStatus, recycler,
                        emptyView, txtEmptyTitle, txtEmptyDesc, this.adapter, cardActive, cardLast,
                        txtConnectedName, txtConnectedMode, txtLastName, it)
                }
                adapter.startDiscovery()
            }
        } catch (_: Exception) {}
        // Route scanning sits outside the try, so it still runs when the Bluetooth part throws or
        // is skipped.
        mediaRouter?.let { r ->
            for (i in 0 until r.routeCount) {
                CarCastManager.parseMediaRoute(activity, r.getRouteAt(i))
                    ?.let { CarCastManager.addOrUpdatePickerDevice(foundDevices, activity, txtStatus, recycler,
                        emptyView, txtEmptyTitle, txtEmptyDesc, adapter, cardActive, cardLast,
                        txtConnectedName, txtConnectedMode, txtLastName, it) }
            }
        }
    }
}
