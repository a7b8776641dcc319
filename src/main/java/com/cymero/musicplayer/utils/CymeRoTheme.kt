package com.cymero.musicplayer.utils

/** აპის ფერთა თემა: ფონის, ბარათის, ძირითადი, აქცენტისა და ტექსტის ფერები. */
data class CymeRoTheme(
    val id: String,
    val label: String,
    val windowBg: Int,
    val card: Int,
    val primary: Int,
    val accent: Int,
    val text: Int
)
