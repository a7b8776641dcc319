/*
 * Keeps all playlists as one Gson JSON array under a single SharedPreferences key. Each change
 * reads the whole list through getPlaylists, edits it in memory and writes it all back through
 * savePlaylists, so nothing is cached between calls. User playlists are matched by name, ignoring
 * case. Imported ones are flagged isImported and matched by trimmed source id, also ignoring case.
 */
package com.cymero.musicplayer.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cymero.musicplayer.models.Playlist
import com.cymero.musicplayer.models.YouTubeItem

object PlaylistManager {

    private const val PREF_NAME = "cymero_playlists_pref"
    private const val KEY_PLAYLISTS = "playlists_json"

    fun getPlaylists(context: Context): MutableList<Playlist> {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // A missing key gives a new empty list, and every result is mutable so callers can edit it
        // and save it back.
        val json = prefs.getString(KEY_PLAYLISTS, null) ?: return mutableListOf()
        
        // The anonymous TypeToken keeps the generic element type, so Gson builds Playlist objects
        // instead of untyped maps.
        val type = object : TypeToken<MutableList<Playlist>>() {}.type
        // Malformed JSON or a null parse result reads as no playlists, and the next save
        // overwrites the stored value.
        return try {
            Gson().fromJson(json, type) ?: mutableListOf()
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    /** Splits playlists into (own, imported). */
    fun getPlaylistsGrouped(context: Context): Pair<List<Playlist>, List<Playlist>> {
        val all = getPlaylists(context)
        return Pair(all.filter { !it.isImported }, all.filter { it.isImported })
    }

    private fun savePlaylists(context: Context, playlists: List<Playlist>) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val json = Gson().toJson(playlists)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next getPlaylists already sees this JSON.
        prefs.edit().putString(KEY_PLAYLISTS, json).apply()
    }

    fun createPlaylist(context: Context, name: String): Boolean {
        val playlists = getPlaylists(context)
        // With "Rock" stored, createPlaylist("rock") returns false and writes nothing.
        if (playlists.any { it.name.equals(name, true) }) return false
        
        playlists.add(Playlist(name))
        savePlaylists(context, playlists)
        return true
    }

    fun isYoutubePlaylistSaved(context: Context, youtubePlaylistId: String): Boolean {
        val pid = youtubePlaylistId.trim()
        if (pid.isBlank()) return false
        return getPlaylists(context).any {
            it.isImported && it.sourcePlaylistId.equals(pid, ignoreCase = true)
        }
    }

    fun importYoutubePlaylist(
        context: Context,
        name: String,
        youtubePlaylistId: String,
        tracks: List<YouTubeItem>,
        thumbnailUrl: String? = null,
        countLabel: String? = null
    ): Boolean {
        val pid = youtubePlaylistId.trim()
        if (pid.isBlank()) return false
        val playlists = getPlaylists(context)
        // With "PLabc" imported, " plabc " is refused after trimming.
        if (playlists.any { it.isImported && it.sourcePlaylistId.equals(pid, ignoreCase = true) }) {
            return false
        }
        // A null or blank thumbnail falls back to the first track's thumbnail. A blank label
        // becomes the track count, so three tracks give "3" and no tracks give null.
        val thumb = thumbnailUrl?.takeIf { it.isNotBlank() } ?: tracks.firstOrNull()?.thumbnail
        val label = countLabel?.takeIf { it.isNotBlank() }
            ?: if (tracks.isNotEmpty()) tracks.size.toString() else null
        playlists.add(
            Playlist(
                name,
                tracks.toMutableList(),
                true,
                pid,
                thumb,
                label
            )
        )
        savePlaylists(context, playlists)
        return true
    }

    fun removeImportedBySourceId(context: Context, youtubePlaylistId: String) {
        val pid = youtubePlaylistId.trim()
        if (pid.isBlank()) return
        val playlists = getPlaylists(context)
        // Only imported entries match, so user playlists survive. The list is saved even when
        // nothing matched.
        playlists.removeAll { it.isImported && it.sourcePlaylistId.equals(pid, ignoreCase = true) }
        savePlaylists(context, playlists)
    }

    fun addTrackToPlaylist(context: Context, playlistName: String, item: YouTubeItem): Boolean {
        val playlists = getPlaylists(context)
        // The first playlist whose name matches, ignoring case, is edited. An unknown name returns
        // false without writing.
        val target = playlists.find { it.name.equals(playlistName, true) } ?: return false
        
        // Prevent duplicate track URLs
        if (target.tracks.none { it.url == item.url }) {
            target.tracks.add(item)
            savePlaylists(context, playlists)
            return true
        }
        return false
    }

    fun removeTrackFromPlaylist(context: Context, playlistName: String, itemUrl: String) {
        val playlists = getPlaylists(context)
        val target = playlists.find { it.name.equals(playlistName, true) } ?: return
        target.tracks.removeAll { it.url == itemUrl }
        savePlaylists(context, playlists)
    }

    fun deletePlaylist(context: Context, playlistName: String) {
        val playlists = getPlaylists(context)
        playlists.removeAll { it.name.equals(playlistName, true) }
        savePlaylists(context, playlists)
    }

    fun findByName(context: Context, name: String): Playlist? {
        return getPlaylists(context).find { it.name.equals(name, true) }
    }
}
