/*
 * Once the profile proxy connects, reads the A2DP profile's connected devices, turns each into a
 * CastDeviceItem with CarCastManager.parseBluetoothDevice, and passes every non-null result to
 * add.
 */
package com.cymero.musicplayer.utils

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile

class BluetoothServiceListener(
    private val adapter: BluetoothAdapter,
    private val activity: Activity,
    private val add: (CastDeviceItem) -> Unit
) : BluetoothProfile.ServiceListener {
    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
        if (profile == BluetoothProfile.A2DP) {
            try {
                // Each device is parsed with the flag set to true; an exception from any device
                // silently ends the loop, so the devices after it are skipped.
                proxy.connectedDevices.forEach { d ->
                    CarCastManager.parseBluetoothDevice(activity, d, true)?.let(add)
                }
            } catch (_: Exception) {}
        }
        // The proxy is closed for any profile, A2DP or not, and errors while closing are ignored.
        try { adapter.closeProfileProxy(profile, proxy) } catch (_: Exception) {}
    }

    override fun onServiceDisconnected(profile: Int) = Unit
}
