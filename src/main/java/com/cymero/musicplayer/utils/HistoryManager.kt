/*
 * Keeps two recent-item lists in SharedPreferences as Gson JSON: search queries (at most 20) and
 * played tracks (at most 100), both newest first. Each change reads the whole list through its
 * getter, edits a copy, and writes the whole list back with apply(). Track changes also post a
 * callback to every registered listener on the main thread. getTrackHistory also merges in data
 * from an older preferences file once, then deletes that older key.
 */
package com.cymero.musicplayer.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cymero.musicplayer.models.YouTubeItem
import java.util.concurrent.CopyOnWriteArraySet

object HistoryManager {

    // --- Search history ---
    private const val PREF_SEARCH_NAME = "cymero_search_history"
    private const val KEY_SEARCH_LIST = "history_list"

    // --- Track history ---
    private const val PREF_TRACK_NAME = "cymero_track_history"
    private const val KEY_TRACK_LIST = "track_history_list"

    // --- Legacy data (migration bridge) ---
    private const val LEGACY_PREF_NAME = "cymero_history_pref"
    /**
     * This older store is read only by getTrackHistory. Its key is removed after it parses, and
     * clearTrackHistory removes it as well.
     */
    private const val LEGACY_KEY_HISTORY = "history_tracks"

    // ==================== SEARCH HISTORY METHODS ====================

    fun addQuery(context: Context, query: String) {
        // Blank queries are ignored. The query is trimmed both when removing the old copy and when
        // inserting, so " b " and "b" count as the same entry.
        if (query.isBlank()) return
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREF_SEARCH_NAME, Context.MODE_PRIVATE)
        // Removing the old copy before inserting at index 0 moves a repeated query to the front.
        // For example, ["a","b"] plus "b" gives ["b","a"].
        val currentList = getHistory(context).toMutableList()
        currentList.remove(query.trim())
        currentList.add(0, query.trim())
        // One removal is enough because each call adds only one entry to a list that this method
        // already capped at 20.
        if (currentList.size > 20) currentList.removeAt(currentList.size - 1)
        val jsonString = Gson().toJson(currentList)
        prefs.edit().putString(KEY_SEARCH_LIST, jsonString).apply()
    }

    fun removeQuery(context: Context, query: String) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREF_SEARCH_NAME, Context.MODE_PRIVATE)
        val currentList = getHistory(context).toMutableList()
        // The match is exact and case-sensitive after trimming. The list is rewritten even when
        // nothing was removed.
        currentList.remove(query.trim())
        val jsonString = Gson().toJson(currentList)
        prefs.edit().putString(KEY_SEARCH_LIST, jsonString).apply()
    }

    fun getHistory(context: Context): List<String> {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREF_SEARCH_NAME, Context.MODE_PRIVATE)
        // A missing key or unparsable JSON both give an empty list, so callers never see an
        // exception.
        val jsonString = prefs.getString(KEY_SEARCH_LIST, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<String>>() {}.type
            Gson().fromJson(jsonString, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun clearHistory(context: Context) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREF_SEARCH_NAME, Context.MODE_PRIVATE)
        prefs.edit().remove(KEY_SEARCH_LIST).apply()
    }

    // ==================== TRACK HISTORY METHODS ====================

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Listeners are matched by lambda identity, so removal needs the same instance that was added.
     * The copy-on-write set lets a listener unregister itself while being called.
     */
    private val trackHistoryListeners = CopyOnWriteArraySet<() -> Unit>()

    /** Register a listener that gets called on the main thread whenever track history changes. */
    fun addTrackHistoryListener(listener: () -> Unit) {
        trackHistoryListeners.add(listener)
    }

    /** Unregister a previously registered track history listener. */
    fun removeTrackHistoryListener(listener: () -> Unit) {
        trackHistoryListeners.remove(listener)
    }

    private fun notifyTrackHistoryChanged() {
        // Posting to the main looper makes listeners run on the main thread whatever thread
        // called. They run after the save has already been issued.
        mainHandler.post {
            trackHistoryListeners.forEach { it.invoke() }
        }
    }

    fun addTrack(context: Context, item: YouTubeItem) {
        // Items with a blank url or title are rejected, and so are items whose title equals this
        // one literal.
        if (item.url.isBlank() || item.title.isBlank() || item.title == "სათაური") return

        val appContext = context.applicationContext
        val currentList = getTrackHistory(appContext).toMutableList()

        // An older entry is dropped if either its url matches or its title matches ignoring case.
        // A same-titled track with a different url is therefore replaced too.
        currentList.removeAll { it.url == item.url || it.title.equals(item.title, ignoreCase = true) }
        currentList.add(0, item)

        // take keeps the first 100, which are the newest, because the new item sits at index 0.
        if (currentList.size > 100) {
            val trimmed = currentList.take(100)
            saveTrackHistoryInternal(appContext, trimmed)
        } else {
            saveTrackHistoryInternal(appContext, currentList)
        }

        notifyTrackHistoryChanged()
    }

    fun removeTrack(context: Context, itemUrl: String): Boolean {
        val appContext = context.applicationContext
        val currentList = getTrackHistory(appContext).toMutableList()
        // Saving and notifying happen only when at least one entry with this url was actually
        // removed.
        val isRemoved = currentList.removeAll { it.url == itemUrl }

        if (isRemoved) {
            saveTrackHistoryInternal(appContext, currentList)
            notifyTrackHistoryChanged()
        }
        return isRemoved
    }

    fun getTrackHistory(context: Context): List<YouTubeItem> {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREF_TRACK_NAME, Context.MODE_PRIVATE)
        val type = object : TypeToken<List<YouTubeItem>>() {}.type

        // Try loading new format first
        val currentList: List<YouTubeItem> = try {
            val jsonString = prefs.getString(KEY_TRACK_LIST, null)
            // A missing, blank or unparsable value falls back to an empty list.
            if (!jsonString.isNullOrBlank()) Gson().fromJson(jsonString, type) ?: emptyList() else emptyList()
        } catch (e: Exception) { emptyList() }

        // Migration: check old format and merge
        val legacyPrefs = appContext.getSharedPreferences(LEGACY_PREF_NAME, Context.MODE_PRIVATE)
        val legacyJson = legacyPrefs.getString(LEGACY_KEY_HISTORY, null)
        if (!legacyJson.isNullOrBlank()) {
            try {
                val legacyList: List<YouTubeItem> = Gson().fromJson(legacyJson, type) ?: emptyList()
                // The legacy key is deleted only after a successful parse. If parsing throws, the
                // key stays and the merge is tried again on the next read.
                legacyPrefs.edit().remove(LEGACY_KEY_HISTORY).apply()

                if (legacyList.isNotEmpty()) {
                    // distinctBy keeps the first occurrence, so current entries win over legacy
                    // ones with the same url. For example, 80 current and 40 distinct legacy items
                    // give 120, trimmed to 100. Titles are not deduplicated here.
                    val mergedList = (currentList + legacyList)
                        .distinctBy { it.url }
                        .take(100)
                    saveTrackHistoryInternal(appContext, mergedList)
                    // The merged list is returned directly without notifying listeners. An empty
                    // legacy list falls through and returns the current list.
                    return mergedList
                }
            } catch (e: Exception) { /* Legacy parsing failed silently */ }
        }

        return currentList
    }

    fun clearTrackHistory(context: Context) {
        val appContext = context.applicationContext
        appContext.getSharedPreferences(PREF_TRACK_NAME, Context.MODE_PRIVATE)
            .edit().remove(KEY_TRACK_LIST).apply()

        // Clear legacy key too so old data isn't re-imported on next launch
        appContext.getSharedPreferences(LEGACY_PREF_NAME, Context.MODE_PRIVATE)
            .edit().remove(LEGACY_KEY_HISTORY).apply()

        // Listeners are notified even when there was nothing to clear.
        notifyTrackHistoryChanged()
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so an immediate
     * getTrackHistory sees the new list.
     */
    private fun saveTrackHistoryInternal(context: Context, list: List<YouTubeItem>) {
        val jsonString = Gson().toJson(list)
        context.getSharedPreferences(PREF_TRACK_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_TRACK_LIST, jsonString).apply()
    }
}
