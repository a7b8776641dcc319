package com.cymero.musicplayer.models

// Stream data returned by the Piped API
data class PipedStreamResponse(
    val audioStreams: List<AudioStream>?
)
