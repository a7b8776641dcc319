/*
 * Holds one entry of a cast-device list: its id, label, device kind, description and connection
 * flag, plus untyped slots for the underlying device or route object.
 */
package com.cymero.musicplayer.utils

// ── Unified cast-device list model ────────────────────────────────────────────

data class CastDeviceItem(
    val id          : String,
    val name        : String,
    val type        : DeviceType,
    val description : String,
    var isConnected : Boolean = false,
    val nativeDevice: Any?    = null,
    val bluetoothDevice: Any? = null,
    val clipRoute   : Any?    = null,
    val preferred   : Boolean = false
) {
    val displayTitle: String get() = name
}
