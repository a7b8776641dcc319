/*
 * A named, mutable track list with optional source id, thumbnail and count label.
 */
package com.cymero.musicplayer.models

data class Playlist(
    val name: String,
    val tracks: MutableList<YouTubeItem> = mutableListOf(),
    val isImported: Boolean = false,
    val sourcePlaylistId: String? = null,
    val thumbnailUrl: String? = null,
    val countLabel: String? = null
)
