package com.cymero.musicplayer.adapters

import com.cymero.musicplayer.models.Playlist

/** Row model for playlist lists: either a separator or a playlist item. */
sealed class PlaylistRow {
    /**
     * An object, so every separator row is one equal instance.
     */
    data object Separator : PlaylistRow()
    data class Item(val playlist: Playlist) : PlaylistRow()
}
