/*
 * Watches Bluetooth ACL-disconnect broadcasts and calls CarCastManager.disconnect with the
 * constructor's context when the device that dropped has the same address as linkedBluetooth. Any
 * other action, a missing device or a different address is ignored.
 */
package com.cymero.musicplayer.utils

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

internal class WatchLinkReceiver(private val app: Context) : BroadcastReceiver() {
    override fun onReceive(ctx: Context?, intent: Intent?) {
        if (intent == null || intent.action != BluetoothDevice.ACTION_ACL_DISCONNECTED) return
        // API 33 and later use the typed getParcelableExtra; older versions use the deprecated
        // form.
        val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        } ?: return
        // When linkedBluetooth is null, the right side is null and the broadcast is ignored.
        if (device.address != CarCastManager.linkedBluetooth?.address) return
        CarCastManager.disconnect(app)
    }
}
