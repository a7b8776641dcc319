/*
 * Keeps resume positions for each video in private SharedPreferences, keyed by the id from
 * videoId, along with the last episode watched for each series key. save writes both of these, and
 * positionFor and seriesMark read them back.
 */
package com.cymero.musicplayer.utils

import android.content.Context

/**
 * უბრალო ლოკალური შენახვა: სად გაჩერდი ამ ვიდეოში.
 * video-id აიღება url-იდან (v=...). სერიალისთვის ცალკე ინახება
 * ბოლო ნანახი ეპიზოდი.
 */
object WatchProgress {
    private const val PREFS = "cymero_watch_progress"

    /**
     * The id is the text after the first v= up to the next &, so ...?v=abc&t=5 gives abc; with no
     * v=, the whole url up to its first & is used.
     */
    fun videoId(url: String): String =
        url.substringAfter("v=", url).substringBefore("&")

    fun save(context: Context, url: String, positionMs: Long, durationMs: Long, seriesKey: String) {
        val id = videoId(url)
        if (id.isBlank() || positionMs < 3_000) return
        // A video counts as done within its last 20 s: with duration 600000 and position 585000,
        // the position reaches 580000, so done is true.
        val done = durationMs > 0 && positionMs >= durationMs - 20_000
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        prefs.putLong("pos_$id", positionMs)
        prefs.putLong("dur_$id", durationMs)
        prefs.putBoolean("done_$id", done)
        if (seriesKey.isNotBlank()) {
            prefs.putString("series_url_$seriesKey", url)
            prefs.putLong("series_pos_$seriesKey", positionMs)
            prefs.putBoolean("series_done_$seriesKey", done)
        }
        prefs.apply()
    }

    /** ზოგადი ვიდეოსთვის: რომელი პოზიციიდან (მს) გააგრძელო (0 = თავიდან). */
    fun positionFor(context: Context, url: String): Long {
        val id = videoId(url)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A finished video starts again at 0, as does a stored position under 8 s, so a saved 5000
        // also restarts.
        if (prefs.getBoolean("done_$id", false)) return 0L
        val pos = prefs.getLong("pos_$id", 0L)
        return if (pos >= 8_000) pos else 0L
    }

    data class SeriesMark(val url: String, val positionMs: Long, val finished: Boolean)

    /** სერიალისთვის: ბოლოს ნანახი ეპიზოდი + იქიდან საიდან გააგრძელო. */
    fun seriesMark(context: Context, seriesKey: String): SeriesMark? {
        if (seriesKey.isBlank()) return null
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val url = prefs.getString("series_url_$seriesKey", null) ?: ""
        if (url.isBlank()) return null
        val pos = prefs.getLong("series_pos_$seriesKey", 0L)
        /**
         * This uses the same 8 s floor as positionFor, but a finished episode keeps its position,
         * and finished is returned alongside it.
         */
        val posSafe = if (pos >= 8_000) pos else 0L
        val finished = prefs.getBoolean("series_done_$seriesKey", false)
        return SeriesMark(url, posSafe, finished)
    }
}
