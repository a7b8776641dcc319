/*
 * Saves the chosen language code in preferences and applies it in two ways. setLanguage sets
 * AppCompat per-app locales, while wrap returns a Context whose configuration uses the saved
 * locale. Reads are checked against the languages list and fall back to "ka".
 */
package com.cymero.musicplayer.utils

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * Central place for app-language handling.
 */
object LanguageManager {

    private const val PREFS = "cymero_lang_prefs"
    private const val KEY_LANG = "app_lang"

    const val DEFAULT = "ka"

    val languages = listOf(
        AppLanguage("ka", "🇬🇪", "ქართული"),
        AppLanguage("en", "🇬🇧", "English"),
        AppLanguage("ru", "🇷🇺", "Русский"),
        AppLanguage("tr", "🇹🇷", "Türkçe"),
        AppLanguage("uk", "🇺🇦", "Українська"),
        AppLanguage("de", "🇩🇪", "Deutsch"),
        AppLanguage("es", "🇪🇸", "Español"),
        AppLanguage("fr", "🇫🇷", "Français"),
    )

    // Helper to check code
    private fun AppLanguage.idMatches(code: String): Boolean = this.code == code

    fun getLanguage(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_LANG, DEFAULT) ?: DEFAULT
        // A stored code not in the list, such as "it", reads back as DEFAULT.
        return if (languages.any { it.idMatches(raw) }) raw else DEFAULT
    }

    fun getCurrent(context: Context): AppLanguage {
        val code = getLanguage(context)
        return languages.find { it.code == code } ?: languages.first()
    }

    fun setLanguage(context: Context, code: String) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The code is saved without checking. An unlisted code still reads back as DEFAULT through
        // getLanguage.
        prefs.edit { putString(KEY_LANG, code) }

        // Apply per-app locale
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(code))
    }

    /** Returns a context configured with the saved app language. */
    fun wrap(context: Context): Context {
        val code = getLanguage(context)
        val locale = Locale.forLanguageTag(code)
        // This changes the process-wide default locale, which affects formatting everywhere in the
        // process, not only the returned context.
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        config.setLocales(LocaleList(locale))
        // A new context is returned, and the passed context keeps its own configuration.
        return context.createConfigurationContext(config)
    }
}
