/*
 * Persists lists of YouTubeItem as JSON arrays in one private SharedPreferences file and rebuilds
 * them on read, and trims the app's cache directories by age and size. The home list lives under a
 * single fixed key, while each feed lives under "feed_" plus its category, so saveFeed and
 * loadFeed must be given the same category string. Readers never throw: a missing key gives an
 * empty list, and a parse error returns whatever was built before it. autoCleanCache runs
 * cleanDirectory and the Glide disk clear on an IO coroutine, while getCacheSizeReadable sums
 * sizes synchronously on the caller's thread.
 */
package com.cymero.musicplayer.utils

import android.content.Context
import android.util.Log
import com.bumptech.glide.Glide
import com.cymero.musicplayer.models.YouTubeItem
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object CacheManager {

    /**
     * One preferences file holds both the home list and every category feed, so the keys must stay
     * distinct.
     */
    private const val PREFS_CACHE = "cymero_cached_videos_pref"
    private const val KEY_CACHED_VIDEOS = "home_cached_videos_json"
    
    // ქეშის ზომის ლიმიტი: 200 მეგაბაიტი
    private const val MAX_CACHE_SIZE_BYTES = 200L * 1024 * 1024
    private const val TAG = "CacheManager"

    /**
     * ინახავს ვიდეოების სიას SharedPreferences-ში JSON ფორმატში
     */
    fun saveVideos(context: Context, videos: List<YouTubeItem>) {
        try {
            val prefs = context.getSharedPreferences(PREFS_CACHE, Context.MODE_PRIVATE)
            val jsonArray = JSONArray()

            for (video in videos) {
                val item = JSONObject()
                item.put("title", video.title)
                item.put("url", video.url)
                // Null thumbnail or uploader is stored as an empty string, so readers get "" back
                // rather than null.
                item.put("thumbnail", video.thumbnail ?: "")
                item.put("uploaderName", video.uploaderName ?: "")
                item.put("isPlaylist", video.isPlaylist)
                jsonArray.put(item)
            }

            // The whole list replaces the previous value in one string, and apply() writes it
            // asynchronously, so a read right after still sees the new value in memory.
            prefs.edit().putString(KEY_CACHED_VIDEOS, jsonArray.toString()).apply()
        } catch (e: Exception) {
            Log.e(TAG, "saveVideos error: ${e.message}")
        }
    }

    /**
     * ― feed-ის ქეში კატეგორიის მიხედვით. ინახება მაქსიმუმ 120 ჩანაწერი.
     */
    fun saveFeed(context: Context, category: String, videos: List<YouTubeItem>) {
        try {
            val prefs = context.getSharedPreferences(PREFS_CACHE, Context.MODE_PRIVATE)
            val jsonArray = JSONArray()
            // Only the first 120 items are kept; for example, a list of 150 stores items 0 to 119
            // and drops the rest.
            for (video in videos.take(120)) {
                val item = JSONObject()
                item.put("title", video.title)
                item.put("url", video.url)
                item.put("thumbnail", video.thumbnail ?: "")
                item.put("uploaderName", video.uploaderName ?: "")
                item.put("isPlaylist", video.isPlaylist)
                jsonArray.put(item)
            }
            prefs.edit().putString("feed_" + category, jsonArray.toString()).apply()
        } catch (e: Exception) {
            Log.e(TAG, "saveFeed error: ${e.message}")
        }
    }

    fun loadFeed(context: Context, category: String): List<YouTubeItem> {
        return readFeed(context, "feed_" + category)
    }

    /**
     * კითხულობს ადრე დამახსოვრებულ ვიდეოებს
     */
    fun getCachedVideos(context: Context): List<YouTubeItem> {
        val videos = mutableListOf<YouTubeItem>()
        try {
            val prefs = context.getSharedPreferences(PREFS_CACHE, Context.MODE_PRIVATE)
            // A missing key falls back to an empty array, which yields an empty list.
            val jsonString = prefs.getString(KEY_CACHED_VIDEOS, "[]") ?: "[]"
            val jsonArray = JSONArray(jsonString)

            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                videos.add(
                    YouTubeItem(
                        title = obj.optString("title"),
                        url = obj.optString("url"),
                        thumbnail = obj.optString("thumbnail"),
                        uploaderName = obj.optString("uploaderName"),
                        isPlaylist = obj.optBoolean("isPlaylist") || obj.optString("title").contains("პლეილისტი")
                    )
                )
            }
        } catch (e: Exception) {
            // One bad entry ends the loop, and the items parsed before it are still returned.
            Log.e(TAG, "getCachedVideos error: ${e.message}")
        }
        return videos
    }

    /** ― კითხულობს feed-ს; ცარიელი სათაურის ან URL-ის მქონე ჩანაწერები გამოტოვებულია */
    private fun readFeed(context: Context, key: String): List<YouTubeItem> {
        val videos = mutableListOf<YouTubeItem>()
        try {
            val prefs = context.getSharedPreferences(PREFS_CACHE, Context.MODE_PRIVATE)
            val jsonString = prefs.getString(key, "[]") ?: "[]"
            val jsonArray = JSONArray(jsonString)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                val title = obj.optString("title")
                val url = obj.optString("url")
                // Entries with a blank title or URL are skipped instead of being turned into empty
                // items, unlike getCachedVideos, which keeps them.
                if (title.isBlank() || url.isBlank()) continue
                videos.add(
                    YouTubeItem(
                        title = title,
                        url = url,
                        thumbnail = obj.optString("thumbnail"),
                        uploaderName = obj.optString("uploaderName"),
                        isPlaylist = obj.optBoolean("isPlaylist") || title.contains("პლეილისტი")
                    )
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "readFeed error: ${e.message}")
        }
        return videos
    }

    /**
     * ფონურ ნაკადში წმენდს შიდა და გარე ქეშის დირექტორიებს და Glide-ის დისკის ქეშს
     */
    fun autoCleanCache(context: Context) {
        // The call returns at once, and the cleanup finishes later on a background thread with no
        // handle to wait on.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 1. შიდა ქეშის დირექტორიის გაწმენდა
                cleanDirectory(context.cacheDir)
                
                // 2. გარე ქეშის გაწმენდა (თუ არსებობს)
                context.externalCacheDir?.let { cleanDirectory(it) }
                
                // 3. Glide-ის დისკის ქეშის გაწმენდა
                try {
                    // Glide's disk clear has to run off the main thread, which the IO dispatcher
                    // provides, and its own failure is ignored so the log line below still runs.
                    Glide.get(context).clearDiskCache()
                } catch (e: Exception) {}
                
                Log.d(TAG, "ქეშის ავტო-გაწმენდა დასრულდა")
            } catch (e: Exception) {
                Log.e(TAG, "ქეშის გაწმენდის შეცდომა: ${e.message}")
            }
        }
    }

    private fun cleanDirectory(dir: File) {
        if (!dir.exists() || !dir.isDirectory) return
        
        val files = dir.listFiles() ?: return
        var currentTotalSize = 0L
        val now = System.currentTimeMillis()
        
        // ჯერ ვშლით მოძველებულ ფაილებს (3 საათზე ძველი)
        for (file in files) {
            if (file.isFile) {
                // Only top-level files named with "temp_" expire by age: 3 × 60 × 60 × 1000 =
                // 10,800,000 ms, or three hours.
                if (file.name.startsWith("temp_") && (now - file.lastModified()) > 3 * 60 * 60 * 1000L) {
                    file.delete()
                } else {
                    // Surviving files are summed, but subdirectories are neither counted nor
                    // cleaned here.
                    currentTotalSize += file.length()
                }
            }
        }
        
        // თუ ლიმიტზე მეტია, ვშლით ყველაზე უფრო ძველს
        if (currentTotalSize > MAX_CACHE_SIZE_BYTES) {
            // Deletion goes oldest first. Example: at 250 MB, removing a 30 MB file and then a 40
            // MB file leaves 180 MB, which is at or below 200 MB, so the loop stops. Temp files
            // already deleted above fail delete() and do not lower the total.
            val sortedFiles = files.filter { it.isFile }.sortedBy { it.lastModified() }
            for (file in sortedFiles) {
                val size = file.length()
                if (file.delete()) {
                    currentTotalSize -= size
                    if (currentTotalSize <= MAX_CACHE_SIZE_BYTES) break
                }
            }
        }
    }

    /**
     * აბრუნებს ქეშის ჯამურ ზომას კითხვადი სახით (მაგ: 150 MB)
     */
    fun getCacheSizeReadable(context: Context): String {
        var totalBytes = getDirSize(context.cacheDir)
        context.externalCacheDir?.let { totalBytes += getDirSize(it) }
        // Integer division rounds down, so 157,286,399 bytes reports "149 MB" and anything under 1
        // MB reports "0 MB".
        return "${totalBytes / (1024 * 1024)} MB"
    }

    private fun getDirSize(dir: File?): Long {
        if (dir == null || !dir.exists()) return 0L
        var size = 0L
        val files = dir.listFiles()
        if (files != null) {
            for (f in files) {
                // Unlike cleanDirectory, this walks into subdirectories, so the reported size can
                // include files that cleanup never touches.
                size += if (f.isDirectory) getDirSize(f) else f.length()
            }
        }
        return size
    }
}
