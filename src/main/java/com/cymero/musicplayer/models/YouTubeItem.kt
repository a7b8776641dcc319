/*
 * One entry with its url, title, uploader and thumbnail.
 */
package com.cymero.musicplayer.models

data class YouTubeItem(
    val url: String,
    val title: String,
    val uploaderName: String,
    val thumbnail: String,
    val isPlaylist: Boolean = false
)
