/*
 * Holds one audio stream's URL and bitrate; either may be null.
 */
package com.cymero.musicplayer.network

data class AudioStream(val url: String?, val bitrate: Int?)
