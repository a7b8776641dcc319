/*
 * Stores the display name and avatar location in a private SharedPreferences file. It turns
 * avatars from a content Uri or a remote URL into files in filesDir so the stored value points to
 * a local copy. Picked and downloaded avatars use two different fixed file names, and each new
 * save overwrites the previous file. On read, the avatar value is returned only when it is a link
 * not hosted on YouTube image domains or a path to a file that exists.
 */
package com.cymero.musicplayer

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

object UserManager {
    private const val PREF_NAME = "user_prefs"
    private const val KEY_USERNAME = "username"
    private const val KEY_AVATAR = "avatar_url"
    private const val AVATAR_FILE = "cymero_avatar.jpg"
    private const val AVATAR_SOCIAL_FILE = "cymero_avatar_social.jpg"

    /**
     * Created on first download, with a 10-second connect timeout, a 15-second read timeout, and
     * redirects followed.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }

    fun getUsername(context: Context): String {
        // A missing key yields a blank name; the value is trimmed on read as well as on write.
        return prefs(context).getString(KEY_USERNAME, "")?.trim().orEmpty()
    }

    fun setUsername(context: Context, name: String) {
        prefs(context).edit().putString(KEY_USERNAME, name.trim()).apply()
    }

    fun setAvatarPath(context: Context, path: String) {
        prefs(context).edit().putString(KEY_AVATAR, path.trim()).apply()
    }

    fun getAvatarPath(context: Context): String {
        var value = prefs(context).getString(KEY_AVATAR, "")?.trim().orEmpty()
        // A value starting with "http" is treated as a link and anything else as a local file
        // path.
        if (value.startsWith("http")) {
            // Ссылки на картинки YouTube сбрасываем
            if (value.contains("youtube.com", true) || value.contains("ytimg.com", true)) {
                // The YouTube-hosted link, matched case-insensitively, is removed from storage, so
                // every later read also returns blank.
                prefs(context).edit().remove(KEY_AVATAR).apply()
                return ""
            }
            return value
        }
        // A path to a deleted file returns blank, but the stored value is kept.
        return if (value.isNotBlank() && File(value).exists()) value else ""
    }

    fun clearDisplay(context: Context) {
        prefs(context).edit().remove(KEY_USERNAME).remove(KEY_AVATAR).apply()
    }

    /** Очистить старую сессию YouTube */
    fun clearYoutubeOnly(context: Context) {
        // Clears the whole "UserSession" preferences file, which is separate from the user_prefs
        // file used above.
        context.getSharedPreferences("UserSession", Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun saveAvatarFromUri(context: Context, uri: Uri): String? {
        return try {
            // The fixed file is overwritten on each pick; when the stream cannot be opened, null
            // is returned and preferences stay unchanged.
            val dest = avatarFile(context)
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(dest).use { out -> input.copyTo(out) }
            } ?: return null
            // The path is saved only after the copy has finished without an exception.
            prefs(context).edit().putString(KEY_AVATAR, dest.absolutePath).apply()
            dest.absolutePath
        } catch (_: Exception) {
            null
        }
    }

    /** Скачать картинку по ссылке в файл и сохранить путь (стабильный аватар) */
    fun cacheRemoteAvatar(context: Context, url: String?): String {
        val remote = url?.trim().orEmpty()
        // Non-link input comes back trimmed and unchanged, for example a local path, and null
        // becomes blank.
        if (remote.isBlank() || !remote.startsWith("http")) return remote
        return try {
            val dest = File(context.filesDir, AVATAR_SOCIAL_FILE)
            val req = Request.Builder()
                .url(remote)
                .header("User-Agent", "CymeRo/1.0")
                .get()
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return remote
                val bytes = resp.body?.byteStream() ?: return remote
                bytes.use { input ->
                    FileOutputStream(dest).use { out -> input.copyTo(out) }
                }
            }
            // An empty result is not saved, and the caller gets the original link back to use
            // instead.
            if (dest.exists() && dest.length() > 0) {
                prefs(context).edit().putString(KEY_AVATAR, dest.absolutePath).apply()
                dest.absolutePath
            } else remote
        } catch (_: Exception) {
            // Any network or file error also falls back to returning the original link.
            remote
        }
    }

    private fun avatarFile(context: Context): File = File(context.filesDir, AVATAR_FILE)

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
}
