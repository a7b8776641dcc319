/*
 * Keeps a single boolean "full mode" flag in shared preferences, seeding it once per process from
 * a bundled JSON asset and later overwriting it from a remote JSON config fetched over HTTP. Reads
 * go through isFullModeEnabled, which seeds first. refreshAsync fetches on the IO dispatcher and
 * stores the result with a fetch timestamp. It then, on the main thread, notifies registered
 * listeners only if the value changed, and calls the optional callback either way. Missing or
 * unreadable sources fall back to true.
 */
package com.cymero.musicplayer.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object AppConfigManager {

    private const val PREFS = "cymero_app_config"
    private const val KEY_FULL_MODE = "full_mode"
    private const val KEY_FETCHED_AT = "fetched_at"
    private const val ASSET_CONFIG = "cymero_config.json"

    /**
     * Guards seeding so its body runs at most once per process, even when several threads call in.
     */
    private val bootstrapped = AtomicBoolean(false)
    /**
     * A copy-on-write list lets listeners be added or removed while notifyListeners iterates.
     */
    private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }

    fun addListener(listener: (Boolean) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (Boolean) -> Unit) {
        listeners.remove(listener)
    }

    fun isFullModeEnabled(context: Context): Boolean {
        ensureBootstrapped(context)
        return prefs(context).getBoolean(KEY_FULL_MODE, true)
    }

    fun isPlayDistribution(): Boolean = false

    fun bootstrap(context: Context) {
        ensureBootstrapped(context)
    }

    private fun ensureBootstrapped(context: Context) {
        if (!bootstrapped.compareAndSet(false, true)) return
        val app = context.applicationContext
        val prefs = prefs(app)
        // A value already stored, including one written by a refresh, is never replaced by the
        // asset default.
        if (!prefs.contains(KEY_FULL_MODE)) {
            // If the asset is missing or malformed, or lacks the key, the result is null, so the
            // stored default becomes true.
            val default = readAssetFullMode(app) ?: true
            prefs.edit { putBoolean(KEY_FULL_MODE, default) }
        }
    }

    fun refreshAsync(context: Context, onDone: ((Boolean) -> Unit)? = null) {
        ensureBootstrapped(context)
        val app = context.applicationContext
        // Each call starts its own coroutine scope, so several refreshes can run at the same time.
        CoroutineScope(Dispatchers.IO).launch {
            var changed = false
            try {
                val remote = fetchRemoteFullMode(app)
                if (remote != null) {
                    val previous = prefs(app).getBoolean(KEY_FULL_MODE, true)
                    // Only a real change sets changed; an identical remote value just updates the
                    // fetch timestamp. Example: with true stored and false fetched, false is
                    // written and listeners receive false.
                    if (previous != remote) {
                        prefs(app).edit {
                            putBoolean(KEY_FULL_MODE, remote)
                            putLong(KEY_FETCHED_AT, System.currentTimeMillis())
                        }
                        changed = true
                    } else {
                        prefs(app).edit {
                            putLong(KEY_FETCHED_AT, System.currentTimeMillis())
                        }
                    }
                }
            } catch (_: Exception) {
            }
            // After success or a swallowed error, this reads whatever is stored, so onDone always
            // receives a value.
            val current = prefs(app).getBoolean(KEY_FULL_MODE, true)
            withContext(Dispatchers.Main) {
                if (changed) {
                    notifyListeners(current)
                }
                onDone?.invoke(current)
            }
        }
    }

    private fun notifyListeners(fullMode: Boolean) {
        listeners.forEach { listener ->
            try {
                // A listener that throws is skipped so the remaining listeners are still notified.
                listener(fullMode)
            } catch (_: Exception) {
            }
        }
    }

    private fun fetchRemoteFullMode(context: Context): Boolean? {
        val url = resolveConfigUrl()
        // A blank URL means no request is made, and the null result is treated like a failed
        // fetch.
        if (url.isBlank()) return null

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "CymeRo/1.01")
            .header("Cache-Control", "no-cache")
            .get()
            .build()

        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            // A missing or whitespace-only body counts as no answer rather than a JSON parse
            // error.
            val body = response.body?.string()?.trim().orEmpty()
            if (body.isEmpty()) return null
            val json = JSONObject(body)
            // A body without full_mode yields true, not null, so it can switch a stored false back
            // on.
            return json.optBoolean("full_mode", true)
        }
    }

    private fun resolveConfigUrl(): String {
        // A non-empty configured link takes precedence over the built-in URL.
        val fromLinks = com.cymero.musicplayer.CymeRoLinks.featureConfigUrl().trim()
        if (fromLinks.isNotEmpty()) return fromLinks
        return "https://config.example/cymero-config/main/config.json".trim()
    }

    private fun readAssetFullMode(context: Context): Boolean? {
        return try {
            context.assets.open(ASSET_CONFIG).bufferedReader().use { reader ->
                val json = JSONObject(reader.readText())
                // A missing key yields null, unlike the remote parser; a non-boolean value throws
                // and is caught as null.
                if (json.has(KEY_FULL_MODE)) json.getBoolean(KEY_FULL_MODE) else null
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
