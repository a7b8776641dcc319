package com.cymero.musicplayer.models

// Represents a single audio stream
data class AudioStream(
    val url: String?,
    val format: String?,
    val quality: String?
)
