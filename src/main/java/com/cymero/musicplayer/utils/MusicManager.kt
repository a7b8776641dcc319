/*
 * Holds liked items and named playlists in memory only, so everything is lost when the process
 * ends. Items are matched by equals().
 */
package com.cymero.musicplayer.utils

import com.cymero.musicplayer.models.YouTubeItem

object MusicManager {
    private val likedSongs = mutableListOf<YouTubeItem>()
    private val playlists = mutableMapOf<String, MutableList<YouTubeItem>>()

    fun toggleLike(item: YouTubeItem) {
        if (likedSongs.contains(item)) likedSongs.remove(item) else likedSongs.add(item)
    }

    fun isLiked(item: YouTubeItem) = likedSongs.contains(item)
    /**
     * This returns the live backing list, so callers can change the liked set directly.
     */
    fun getLikedSongs() = likedSongs

    fun addToPlaylist(playlistName: String, item: YouTubeItem) {
        if (!playlists.containsKey(playlistName)) playlists[playlistName] = mutableListOf()
        val list = playlists[playlistName]!!
        if (!list.contains(item)) list.add(item)
    }

    fun getPlaylist(playlistName: String) = playlists[playlistName] ?: emptyList()
    fun getAllPlaylistNames() = playlists.keys
    fun getAllMusic(): List<YouTubeItem> {
        // The set removes duplicates using equals() and keeps insertion order, with liked items
        // first, then each playlist in map order.
        val all = mutableSetOf<YouTubeItem>()
        all.addAll(likedSongs)
        playlists.values.forEach { all.addAll(it) }
        return all.toList()
    }
}
