/*
 * Keeps only the audio stream list of a stream-details reply, possibly null.
 */
package com.cymero.musicplayer.network

data class PipedStreamResponse(val audioStreams: List<AudioStream>?)
