/*
 * Holds a language's code, flag text and native display name.
 */
package com.cymero.musicplayer.utils

data class AppLanguage(val code: String, val flag: String, val nativeName: String)
