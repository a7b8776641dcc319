/*
 * Feeds classic Bluetooth discovery broadcasts into the device picker. Each found device is parsed
 * by CarCastManager.parseBluetoothDevice, and an item it returns is merged by
 * addOrUpdatePickerDevice into foundDevices and the picker views given at construction. When
 * discovery finishes, the refresh spinner is stopped and the status line shows either the found
 * count or the scanning text. The receiver keeps no state of its own; foundDevices is the caller's
 * list and is only read here for its size.
 */
package com.cymero.musicplayer.utils

import android.animation.ObjectAnimator
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.cymero.musicplayer.R

/** Picker 侧 Bluetooth Classic receiver。 */
class DevicePickerBluetoothReceiver(
    private val foundDevices: MutableList<CastDeviceItem>,
    private val txtStatus: TextView,
    private val activity: Activity,
    private val recycler: RecyclerView,
    private val emptyView: View,
    private val txtEmptyTitle: TextView,
    private val txtEmptyDesc: TextView,
    private val adapter: CastDeviceAdapter,
    private val cardActive: CardView,
    private val cardLast: CardView,
    private val txtConnectedName: TextView,
    private val txtConnectedMode: TextView,
    private val txtLastName: TextView,
    private val refreshAnimator: ObjectAnimator,
    private val btnRefresh: ImageButton
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return
        when (intent.action) {
            BluetoothDevice.ACTION_FOUND -> {
                // API 33 and later use the typed getParcelableExtra; older releases need the
                // deprecated untyped overload. A missing extra yields null and the broadcast is
                // dropped.
                val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                if (device != null) {
                    // The flag is true only for a device whose bond state is BOND_BONDED, so
                    // paired and unpaired devices found in the same scan are parsed differently.
                    CarCastManager.parseBluetoothDevice(activity, device, device.bondState == BluetoothDevice.BOND_BONDED)
                        ?.let { CarCastManager.addOrUpdatePickerDevice(foundDevices, activity, txtStatus,
                            recycler, emptyView, txtEmptyTitle, txtEmptyDesc, adapter, cardActive, cardLast, txtConnectedName,
                            txtConnectedMode, txtLastName, it) }
                }
            }

            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                CarCastManager.stopRefreshSpin(refreshAnimator, btnRefresh)
                // An empty list keeps the scanning text rather than showing a count of zero; with
                // three devices the count string gets 3.
                if (foundDevices.isNotEmpty()) {
                    txtStatus.text = activity.getString(R.string.cast_scan_done_count, foundDevices.size)
                } else {
                    txtStatus.text = activity.getString(R.string.cast_scanning_devices)
                }
            }
        }
    }
}
