package com.cymero.musicplayer.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cymero.musicplayer.models.YouTubeItem

/**
 * Manages the user's Liked videos/tracks.
 * Data is stored in SharedPreferences to persist across app restarts.
 */
object LikeManager {
    private const val PREF_NAME = "cymero_likes_prefs"
    private const val KEY_LIKED_VIDEOS = "liked_videos"

    /** Helper to get the list of currently liked videos */
    fun getLikedVideos(context: Context): MutableList<YouTubeItem> {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_LIKED_VIDEOS, null) ?: return mutableListOf()
        val type = object : TypeToken<MutableList<YouTubeItem>>() {}.type
        return Gson().fromJson(json, type) ?: mutableListOf()
    }

    /** Checks if a specific video/item is currently liked */
    fun isLiked(context: Context, item: YouTubeItem): Boolean {
        // Likes are matched by url only, so items with the same url but other fields count as the
        // same like.
        return getLikedVideos(context).any { it.url == item.url }
    }

    /** Toggles the like status of the item (Add if not liked, Remove if liked) */
    fun toggleLike(context: Context, item: YouTubeItem): Boolean {
        val list = getLikedVideos(context)
        // Find existing item using the unique 'url' property
        val index = list.indexOfFirst { it.url == item.url }

        val isNowLiked = if (index != -1) {
            list.removeAt(index)
            false // Successfully un-liked
        } else {
            // Add to the top of the list
            list.add(0, item)
            true // Successfully liked
        }

        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Convert the updated list back to JSON and save to SharedPreferences
        val json = Gson().toJson(list)
        // commit() writes synchronously and blocks the caller until the write finishes.
        prefs.edit().putString(KEY_LIKED_VIDEOS, json).commit()
        return isNowLiked
    }
}
