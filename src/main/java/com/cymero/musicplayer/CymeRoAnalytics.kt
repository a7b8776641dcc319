/*
 * Counts installs and app opens by posting a small JSON event to an analytics endpoint. onAppOpen
 * runs on a background IO scope. It reads or creates a random install ID in private
 * SharedPreferences, then calls ping with "install" the first time and "open" afterwards. ping
 * picks the URL from a system property, else ANALYTICS_URL, else a string resource, and sends
 * nothing when all are blank. Because ping swallows every exception, the first-open flag is set
 * after it returns whether or not the request got through.
 */
package com.cymero.musicplayer

import android.content.Context
import android.os.Build
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * ინსტალის / გახსნის თვლა
 * (POST { event, installId, versionName, ... }).
 */
object CymeRoAnalytics {
    private const val PREFS = "cymero_analytics"
    private const val KEY_INSTALL_ID = "install_id"
    private const val KEY_FIRST_OPEN_SENT = "first_open_sent"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls; IO suits
     * the preferences read and the blocking HTTP call.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The call timeout caps the whole request at 10 seconds, so a slow endpoint holds an IO thread
     * no longer than that.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    fun onAppOpen(context: Context) {
        // Holding only the application context keeps the coroutine from referencing a short-lived
        // Activity.
        val app = context.applicationContext
        scope.launch {
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            var install = prefs.getString(KEY_INSTALL_ID, null)
            // Null only on the first run or after app data is cleared; apply() writes in the
            // background, and later reads in this process already see the value.
            if (install == null) {
                install = UUID.randomUUID().toString()
                prefs.edit().putString(KEY_INSTALL_ID, install).apply()
            }
            val sentInstall = prefs.getBoolean(KEY_FIRST_OPEN_SENT, false)
            ping(
                context = app,
                installId = install,
                event = if (!sentInstall) "install" else "open"
            )
            if (!sentInstall) {
                prefs.edit().putBoolean(KEY_FIRST_OPEN_SENT, true).apply()
            }
        }
    }

    private fun ping(context: Context, installId: String, event: String) {
        // ცარიელი CymeRoLinks.ANALYTICS_URL-ის შემთხვევაში რესურსიდან
        val url = System.getProperty("cymero.analytics.url", CymeRoLinks.ANALYTICS_URL).trim()
            .ifBlank { context.getString(R.string.cymero_analytics_url).trim() }
        // With no URL configured the event is dropped and nothing else happens.
        if (url.isBlank()) return
        try {
            val json = JSONObject()
                .put("event", event)
                .put("installId", installId)
                .put("package", context.packageName)
                .put(
                    "versionName",
                    runCatching {
                        // runCatching covers getPackageInfo throwing for an unknown package, and
                        // orEmpty turns a null versionName into "".
                        context.packageManager.getPackageInfo(context.packageName, 0).versionName
                    }.getOrNull().orEmpty()
                )
                .put("sdk", Build.VERSION.SDK_INT)
                .put("model", Build.MODEL)
                .put("ts", System.currentTimeMillis())
            val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val req = Request.Builder()
                .url(url)
                .post(body)
                .header("Accept", "application/json")
                .build()
            // execute() blocks this IO thread; the response body is never read, only closed to
            // free the connection, so the status code has no effect.
            http.newCall(req).execute().close()
        } catch (_: Exception) {
            // სტატისტიკა არ უნდა ჩაშალოს აპს — უხმო.
        }
    }
}
