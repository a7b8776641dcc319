/*
 * Keeps per-category lists of YouTube movie results, keyed by chip and language, and serves them
 * from an in-memory map before falling back to the disk cache. warm runs once per process. It
 * first preloads posters for whatever is cached, then fetches every category in parallel, filters
 * the results by keywords and duration, merges them with the cached list and stores the outcome.
 * store writes memory, disk and the poster preload together. merge decides whether fresh results
 * replace the old list or extend it.
 */
package com.cymero.musicplayer

import android.content.Context
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.network.YouTubeRepository
import com.cymero.musicplayer.utils.CacheManager
import com.cymero.musicplayer.utils.PosterImages
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

/**
 * Полноценные YouTube-фильмы: раздельные категории (не набор шортсов).
 * Холодный старт: сначала кэш дисков на поверхность, затем сеть в фоне.
 */
object MovieCatalog {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A concurrent map because the parallel fetches in warm write to it on IO threads while
     * callers may peek at the same time.
     */
    private val memory = ConcurrentHashMap<String, List<YouTubeItem>>()

    /**
     * Lets warm run only once per process; Volatile makes the flag's write visible to other
     * threads.
     */
    @Volatile
    private var warmed = false

    data class Page(
        val chip: String,
        val query: String,
        val series: Boolean,
        val minMinutes: Int
    )

    fun peek(context: Context, chip: String, hl: String): List<YouTubeItem> {
        val key = cacheKey(chip, hl)
        /**
         * An empty memory entry counts as a miss, so the disk cache is tried.
         */
        memory[key]?.takeIf { it.isNotEmpty() }?.let { return it }
        val disk = CacheManager.loadFeed(context, key)
        /**
         * Only non-empty disk results are kept in memory, so an empty result is read from disk
         * again on each call.
         */
        if (disk.isNotEmpty()) memory[key] = disk
        return disk
    }

    fun store(context: Context, chip: String, hl: String, items: List<YouTubeItem>) {
        // Keeps the first item for each url and caps the list at 120; empty input leaves the
        // previous memory and disk entries untouched.
        val clean = items.distinctBy { it.url }.take(120)
        if (clean.isEmpty()) return
        val key = cacheKey(chip, hl)
        memory[key] = clean
        CacheManager.saveFeed(context.applicationContext, key, clean)
        PosterImages.preload(context, clean, limit = 30)
    }

    fun replace(context: Context, chip: String, hl: String, items: List<YouTubeItem>) {
        store(context, chip, hl, items)
    }

    /**
     * With 10 unique fresh urls the fresh list alone is returned. With 5, those come first,
     * followed by existing items whose urls differ, capped at 120.
     */
    fun merge(existing: List<YouTubeItem>, fresh: List<YouTubeItem>): List<YouTubeItem> {
        val freshClean = fresh.distinctBy { it.url }
        if (freshClean.size >= 8) {
            return freshClean.take(120)
        }
        val known = freshClean.map { it.url }.toHashSet()
        return (freshClean + existing.filter { it.url !in known })
            .distinctBy { it.url }
            .take(120)
    }

    /**
     * Clears memory only; the next peek reloads the entry from disk.
     */
    fun clearChip(chip: String, hl: String) {
        memory.remove(cacheKey(chip, hl))
    }

    /** Старт приложения: прогреть постеры из кэша, потом освежить из сети */
    fun warm(context: Context) {
        if (warmed) return
        warmed = true
        val app = context.applicationContext
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val pages = listOf(
            Page("MOVIES", "full movie", series = false, minMinutes = 40),
            Page("SERIES", "tv series", series = true, minMinutes = 15),
            Page("ANIMATION", "animated movie full", series = false, minMinutes = 20),
            Page("EDUCATIONAL", "documentary", series = false, minMinutes = 20),
            Page("POPULAR", "full movie popular", series = false, minMinutes = 40),
            Page("NEW", "full movie $year", series = false, minMinutes = 40)
        )
        // The sequential first pass fills memory from disk before any network call starts.
        scope.launch {
            pages.forEach { page ->
                val cached = peek(app, page.chip, "en")
                if (cached.isNotEmpty()) PosterImages.preload(app, cached, limit = 20)
            }
            // Categories are fetched concurrently. An exception or an empty fetch leaves that
            // category's cache as it was.
            pages.map { page ->
                async {
                    try {
                        val fresh = fetch(page)
                        if (fresh.isNotEmpty()) {
                            // Peeks again so the merge starts from what is currently held in
                            // memory.
                            val combined = merge(peek(app, page.chip, "en"), fresh)
                            store(app, page.chip, "en", combined)
                        }
                    } catch (e: Exception) {
                        // ошибка одной категории не мешает остальным
                    }
                }
            }.awaitAll()
        }
    }

    /**
     * Always asks for English results in the US region, first page only.
     */
    internal suspend fun fetch(page: Page): List<YouTubeItem> {
        val raw = if (page.series) {
            YouTubeRepository.searchSeries(page.query, hl = "en", gl = "US", more = false)
        } else {
            YouTubeRepository.searchMovies(page.query, hl = "en", gl = "US", more = false)
        }
        return raw.filter { accept(it, page) }
    }

    private fun accept(item: YouTubeItem, page: Page): Boolean {
        if (!matchesChip(item, page.chip)) return false
        if (item.isPlaylist) return true
        // Duration is the text after "•", so "12:34" gives 12 minutes and a MOVIES item is
        // rejected because 12 < 40. Without "•" the string is empty, splits into one part and is
        // accepted.
        val durPart = item.uploaderName.substringAfter("•", "").trim()
        val minutes = durPart.split(":").let { parts ->
            when (parts.size) {
                // A non-numeric minutes part becomes 0 and fails every page's positive minimum.
                2 -> parts[0].toIntOrNull() ?: 0
                // ч:мм:сс — не меньше часа, всегда достаточно длинно
                3 -> return true
                else -> return true
            }
        }
        return minutes >= page.minMinutes
    }

    private fun matchesChip(item: YouTubeItem, chip: String): Boolean {
        // Case-insensitive substring match over title and uploader text.
        val t = (item.title + " " + item.uploaderName).lowercase()
        return when (chip) {
            "SERIES" -> t.contains("series") || t.contains("сериал") ||
                t.contains("episode") || t.contains("season") ||
                t.contains("tv show") || item.isPlaylist
            "ANIMATION" -> (t.contains("animat") || t.contains("cartoon") ||
                t.contains("мульт") || t.contains("anime") ||
                t.contains("pixar") || t.contains("disney") || t.contains("dreamworks")) &&
                !t.contains("live action") && !t.contains("documentary")
            "EDUCATIONAL" -> t.contains("document") || t.contains("educational") ||
                t.contains("history of") || t.contains("science") ||
                t.contains("nature") || t.contains("biography")
            else -> !t.contains("#shorts") && !t.contains("trailer reaction") &&
                !t.contains("movie review")
        }
    }

    /**
     * Produces keys like "movie_SERIES_en", used for both memory and disk.
     */
    private fun cacheKey(chip: String, hl: String) = "movie_${chip}_$hl"
}
