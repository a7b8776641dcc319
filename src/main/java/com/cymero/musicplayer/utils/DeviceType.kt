/*
 * Enumerates three output device kinds: car, smart TV and Bluetooth.
 */
package com.cymero.musicplayer.utils

enum class DeviceType { CAR, SMART_TV, BLUETOOTH }
