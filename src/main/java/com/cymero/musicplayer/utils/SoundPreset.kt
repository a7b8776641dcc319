/*
 * Holds one equalizer preset: id, label resource, per-band gains, and loudness.
 */
package com.cymero.musicplayer.utils

data class SoundPreset(
    val id: String,
    val labelRes: Int,
    val bandsDb: IntArray,
    val loudness: Int
)
