/*
 * Checks a remote JSON manifest for a newer build and tells the user the result. check shows a
 * toast, picks the manifest URL and fetches it on a plain background thread. The parsed object, or
 * null on any failure, goes back to the UI thread. showResult then picks one of three outcomes: a
 * failure toast, an up-to-date dialog, or an update dialog whose button opens the download link.
 */
package com.cymero.musicplayer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Reads the update fields of the remote JSON that [CymeRoLinks.UPDATE_MANIFEST_URL] names:
 * "latest_version_code" (compared with [BuildConfig.VERSION_CODE]), and the optional
 * "latest_version_name", "update_message" and "update_url".
 */
object AppUpdateChecker {

    /**
     * Built on first use and shared by every check; the ten-second timeouts make a stalled server
     * fail the check instead of hanging the thread.
     */
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    fun check(activity: Activity) {
        Toast.makeText(activity, R.string.update_checking, Toast.LENGTH_SHORT).show()
        // A blank constant falls back to the string resource, so either one can supply the
        // manifest URL.
        val url = CymeRoLinks.UPDATE_MANIFEST_URL.trim()
            .ifBlank { activity.getString(R.string.cymero_update_manifest_url).trim() }
        Thread {
            // A non-2xx reply, malformed JSON or a network error all become null, which showResult
            // reports as a failed check.
            val json = try {
                val request = Request.Builder().url(url).header("Cache-Control", "no-cache").build()
                http.newCall(request).execute().use { response ->
                    if (response.isSuccessful) JSONObject(response.body?.string().orEmpty()) else null
                }
            } catch (_: Exception) {
                null
            }
            activity.runOnUiThread {
                // The thread can finish after the user has left, so the result is dropped rather
                // than shown on a finishing or destroyed activity.
                if (!activity.isFinishing && !activity.isDestroyed) showResult(activity, json)
            }
        }.start()
    }

    private fun showResult(activity: Activity, json: JSONObject?) {
        // A missing or non-numeric code reads as -1 and counts as failure. Example: code 42
        // against build 41 offers the update, while 41 or lower shows up to date.
        val latest = json?.optInt("latest_version_code", -1) ?: -1
        if (json == null || latest < 0) {
            Toast.makeText(activity, R.string.update_check_failed, Toast.LENGTH_SHORT).show()
            return
        }
        if (latest <= BuildConfig.VERSION_CODE) {
            AlertDialog.Builder(activity)
                .setTitle(R.string.update_up_to_date_title)
                .setMessage(R.string.update_up_to_date_body)
                .setPositiveButton(R.string.action_close, null)
                .show()
            return
        }
        val name = json.optString("latest_version_name").trim()
        // Up to three paragraphs split by blank lines: the fixed intro, a version line only when a
        // name is given, then the custom or default message.
        val message = listOfNotNull(
            activity.getString(R.string.update_available_body),
            name.takeIf { it.isNotEmpty() }?.let { activity.getString(R.string.version) + " " + it },
            json.optString("update_message").trim()
                .ifEmpty { activity.getString(R.string.update_available_default_msg) },
        ).joinToString("\n\n")
        val download = json.optString("update_url").trim().ifEmpty { CymeRoLinks.APP_DOWNLOAD_URL }
        AlertDialog.Builder(activity)
            .setTitle(R.string.update_available_title)
            .setMessage(message)
            .setPositiveButton(R.string.update_download) { _, _ ->
                try {
                    // If no app can open the link, a toast is shown instead of a crash.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(download)))
                } catch (_: Exception) {
                    Toast.makeText(activity, R.string.update_open_failed, Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(R.string.action_close, null)
            .show()
    }
}
