/*
 * Waits for the bond-state broadcast of one BluetoothDevice, matched by address. A successful bond
 * runs the CarCastManager steps that set the device up as connected, and a failed bond only clears
 * the pending state. asClip is passed to markConnected and, when true, skips routeMediaAudio.
 */
package com.cymero.musicplayer.utils

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class PairBondReceiver(
    private val device: BluetoothDevice,
    private val app: Context,
    private val item: CastDeviceItem,
    private val asClip: Boolean
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context?, intent: Intent?) {
        if (intent == null || intent.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
        // API 33 and later read the extra with the typed overload and older releases use the
        // deprecated one; a missing device ends handling.
        val changed = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        } ?: return
        if (changed.address != device.address) return
        // A missing state reads as BluetoothDevice.ERROR and, like BOND_BONDING, falls to the
        // no-op branch, so the receiver keeps waiting.
        when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
            BluetoothDevice.BOND_BONDED -> {
                CarCastManager.clearPendingBond(app)
                CarCastManager.watchLink(app, changed)
                CarCastManager.rememberDevice(app, changed)
                CarCastManager.markConnected(item, asClip)
                CarBluetoothMedia.connectNormally(app, changed)
                if (!asClip) CarCastManager.routeMediaAudio(app, changed)
                PlayerManager.ensureCarMetadata(app)
                CarCastManager.startLoadedClip(app)
            }
            BluetoothDevice.BOND_NONE -> {
                CarCastManager.clearPendingBond(app)
            }
            else -> Unit
        }
    }
}
