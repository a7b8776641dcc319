/*
 * Fetches YouTube search results, home-feed pages, playlist contents and playable stream URLs for
 * the music player. Search and feed calls build an InnerTube JSON request in queryInnerTube, send
 * it through the shared OkHttp client via executeCall, and walk the returned JSON tree with
 * extractItemsFromInnerTube, which turns video, lockup and playlist renderers into YouTubeItem
 * rows. The load methods choose queries from the fixed lists using a refresh seed kept in shared
 * preferences, run them in parallel, then filter, balance by length and weave songs with
 * playlists. Continuation tokens saved under string keys in searchContinuationTokens let later
 * pages resume a search. Stream lookups go through NewPipe, which ensureNewPipeInit must
 * initialise before any extractor call.
 */
package com.cymero.musicplayer.network

import android.content.Context
import android.util.Log
import android.util.LruCache
import com.cymero.musicplayer.ThumbHttp
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.utils.DownloaderImpl
import com.cymero.musicplayer.utils.LikeManager
import com.cymero.musicplayer.utils.ListeningHistoryManager
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.VideoStream

// =========================================================================
// YouTube Music / Video Data Repository
// - NewPipe Extractor: Stream URL fetching
// - YouTube InnerTube API: search results for songs and playlists
// =========================================================================
object YouTubeRepository {

    /**
     * Log tag for the warnings and errors written by this object.
     */
    private const val TAG = "YouTubeRepo"

    /** YouTube InnerTube search endpoint. */
    private val INNERTUBE_API_URL: String
        get() = System.getProperty("cymero.innertube.origin", "https://www.youtube.com") + "/youtubei/v1/search?prettyPrint=false"
    /**
     * Sent in the X-YouTube-Client-Version header of every search request and in the client block
     * of the browse request in getUserPlaylists.
     */
    private const val CLIENT_VERSION = ""

    // Search params filter for playlist results
    private const val PLAYLIST_FILTER = "EgIQAw=="
    /**
     * Preference key for the rotating integer seed that bumpRefreshSeed advances and
     * peekRefreshSeed reads; every rotated query index in the feed loaders is derived from it.
     */
    private const val KEY_REFRESH_SEED = "home_refresh_seed"
    /**
     * Preference key for a JSON array of at most 50 feed rows, written by saveCachedHomeFeed and
     * read back by getCachedHomeFeed.
     */
    private const val KEY_CACHED_FEED = "cached_home_feed_json"
    /**
     * Preference key that loadAllFeed writes on each call, holding the seed reduced modulo the
     * number of diverse feed queries.
     */
    private const val KEY_LAST_GENRE_INDEX = "last_genre_index"
    /**
     * Preference key for a newline-separated list of recently shown URLs, newest first, kept by
     * rememberShownUrls and read by recentShownUrls.
     */
    private const val KEY_RECENT_FEED_URLS = "recent_feed_urls"
    /**
     * Name of the private preferences file that holds all four keys above.
     */
    private const val PREFS_HOME_CACHE = "cymero_smart_home_cache"
    /**
     * Upper bound on remembered URLs; when rememberShownUrls merges, anything past position 160
     * falls off the end, so the oldest entries are forgotten first.
     */
    private const val RECENT_FEED_CAP = 160

    /**
     * Volatile lets the unsynchronised first check in ensureNewPipeInit see a true written by
     * another thread, so the lock is only taken until an init succeeds.
     */
    @Volatile
    private var isNewPipeInit = false

    /**
     * One client shared by every InnerTube call in this object and reachable from the rest of the
     * module. Name lookup goes through ThumbHttp.CymeRoDns, and the 30 second call timeout bounds
     * the whole exchange even when the connect and read limits would allow more.
     */
    internal val httpClient: OkHttpClient = OkHttpClient.Builder()
        .dns(ThumbHttp.CymeRoDns)
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(20L, TimeUnit.SECONDS)
        .writeTimeout(10L, TimeUnit.SECONDS)
        .callTimeout(30L, TimeUnit.SECONDS)
        .connectionPool(ConnectionPool(16, 5L, TimeUnit.MINUTES))
        .dispatcher(Dispatcher().apply {
            // Matches the pool size of 16; loadAllFeed can start up to 16 song queries plus up to
            // 5 playlist queries at once, so any excess waits in the dispatcher queue instead of
            // opening extra connections.
            maxRequests = 16
            // Since all search calls go to one host, this per-host limit is what actually caps
            // concurrency at 8; OkHttp's own default would be 5.
            maxRequestsPerHost = 8
        })
        .retryOnConnectionFailure(true)
        .followRedirects(true)
        .build()

    /**
     * Keyed by video URL; each value pairs the fetch time in milliseconds with the StreamInfo. At
     * most 50 entries, least recently used evicted first. Only getAudioStreams fills it, and the
     * cached info is used only as a fallback when a fresh lookup throws.
     */
    private val streamCache = LruCache<String, Pair<Long, StreamInfo>>(50)

    // Continuation tokens by feed / search key
    internal val searchContinuationTokens = ConcurrentHashMap<String, String>()

    /**
     * Without a context the seed is seconds since the epoch modulo 997, so 0..996, and nothing is
     * stored. With a context the stored seed grows by a time-based step and is saved, so each user
     * refresh rotates every query choice to a new position.
     */
    private fun bumpRefreshSeed(context: Context?): Int {
        val prefs = context?.getSharedPreferences(PREFS_HOME_CACHE, Context.MODE_PRIVATE)
            ?: return (System.currentTimeMillis() / 1000L % 997L).toInt()
        // ushr keeps the value non-negative, so jitter is 0..16 and delta 3..19; for example
        // stored 40 with jitter 5 gives delta 8 and a new seed of 48.
        val jitter = (System.currentTimeMillis() ushr 4) % 17L
        val delta = (3 + jitter).toInt()
        var n = prefs.getInt(KEY_REFRESH_SEED, 0)
        // The floor of 1 keeps the stored seed positive, which peekRefreshSeed relies on to tell a
        // stored seed from the unset value 0; if the sum ever wraps past Int.MAX_VALUE into
        // negatives it restarts at 1.
        n = (n + delta).coerceAtLeast(1)
        // apply() writes asynchronously, but the new value is returned right away, so the caller
        // does not depend on the write finishing.
        prefs.edit().putInt(KEY_REFRESH_SEED, n).apply()
        return n
    }

    /**
     * Empty when there is no context or nothing has been remembered yet; otherwise each stored
     * line is trimmed and blank lines are dropped. Returned as a set because callers only test
     * membership.
     */
    internal fun recentShownUrls(context: Context?): Set<String> {
        val prefs = context?.getSharedPreferences(PREFS_HOME_CACHE, Context.MODE_PRIVATE)
            ?: return emptySet()
        val raw = prefs.getString(KEY_RECENT_FEED_URLS, null) ?: return emptySet()
        return raw.split('\n').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }

    /**
     * New URLs go in front of the stored ones, and distinct keeps the first occurrence, so a URL
     * shown again moves to the front: stored [a, b] plus items [c, a] becomes [c, a, b], cut to
     * 160 entries.
     */
    private fun rememberShownUrls(context: Context?, items: List<YouTubeItem>) {
        val prefs = context?.getSharedPreferences(PREFS_HOME_CACHE, Context.MODE_PRIVATE) ?: return
        // An empty batch leaves the stored list untouched instead of rewriting it.
        if (items.isEmpty()) return
        val old = prefs.getString(KEY_RECENT_FEED_URLS, null)
            ?.split('\n')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: emptyList()
        val merged = (items.map { it.url }.filter { it.isNotBlank() } + old)
            .distinct()
            .take(RECENT_FEED_CAP)
        prefs.edit().putString(KEY_RECENT_FEED_URLS, merged.joinToString("\n")).apply()
    }

    /**
     * Stable partition: items not in recent come first, already-seen ones after, each group in its
     * original order, and nothing is removed; items [a, b, c] with recent {a} give [b, c, a].
     */
    internal fun preferUnseen(items: List<YouTubeItem>, recent: Set<String>): List<YouTubeItem> {
        if (items.isEmpty() || recent.isEmpty()) return items
        val fresh = items.filter { it.url !in recent }
        val seen = items.filter { it.url in recent }
        return fresh + seen
    }

    /** Current refresh seed without advancing it. */
    private fun peekRefreshSeed(context: Context?): Int {
        val prefs = context?.getSharedPreferences(PREFS_HOME_CACHE, Context.MODE_PRIVATE)
            ?: return (System.currentTimeMillis() / 1000L % 997L).toInt()
        val n = prefs.getInt(KEY_REFRESH_SEED, 0)
        return if (n > 0) n else (System.currentTimeMillis() / 1000L % 997L).toInt()
    }

    /**
     * A user refresh advances the seed so the next feed uses different queries; any other load
     * reuses the current seed, so paging back to the first page repeats the same query set.
     */
    private fun refreshSeed(context: Context?, bump: Boolean): Int =
        if (bump) bumpRefreshSeed(context) else peekRefreshSeed(context)

    /**
     * distinct applies only to the flattened genre playlist bases; the public bases are appended
     * after it unchanged, so a base present in both lists appears twice in the result.
     */
    private fun allGenrePlaylistBases(): List<String> =
        genrePlaylistQueries.values.flatten().distinct() + publicPlaylistQueries

    /**
     * Returns up to count consecutive elements starting at the seed position and wrapping past the
     * end. The start is normalised for negative seeds: size 5 and seed -7 give -7 % 5 = -2, plus 5
     * is 3, so count 3 yields indices 3, 4, 0. count is capped at size, so no element repeats.
     */
    internal fun <T> pickRotated(source: List<T>, seed: Int, count: Int): List<T> {
        if (source.isEmpty() || count <= 0) return emptyList()
        val start = ((seed % source.size) + source.size) % source.size
        val n = count.coerceAtMost(source.size)
        return (0 until n).map { source[(start + it) % source.size] }
    }

    /**
     * Diverse music queries — not a single artist/album.
     * Each page uses continuation + a slightly different query.
     */
    private val diverseFeedQueries = listOf(
        "ქართული ჰიტები official audio",
        "Top Music Hits 2026 official audio",
        "deep house mix 1 hour",
        "ახალი ქართული სიმღერები",
        "",
        "pop hits mix playlist songs",
        "electronic dance mix 1 hour",
        "rock songs mix 1 hour",
        "trending music song official audio",
        "ქართული რეპი official audio",
        "eurodance mix nonstop",
        "ახალი ქართული სიმღერები ჰიტები",
        "workout gym mix 1 hour",
        "ქართული ესტრადა სიმღერა",
        "summer pop mix 1 hour",
        "90s 2000s hit songs mix",
        "acoustic songs mix playlist",
        "rnb soul mix 1 hour",
        "jazz lounge mix 1 hour",
        "classical piano mix 1 hour",
        "indie pop song official audio",
        "latin reggaeton hits official audio",
        "lofi hip hop mix 1 hour",
        "metal rock anthem official audio",
        "chillout lounge mix 2 hours",
        "dance pop song official audio",
        "afrobeats hits official audio",
        "country song official audio",
    )

    /** Ranking-style queries that mix short songs and long mixes. */
    private val durationVarietyQueries = listOf(
        "most viewed songs official audio",
        "most liked songs official music video",
        "new songs 2026 official audio",
        "trending viral songs right now",
        "fast rising popular hits official",
        "top chart songs any length",
        "hit singles and long mixes official",
    )

    // Public playlist search bases
    internal val publicPlaylistQueries = listOf(
        "music mix playlist",
        "deep house mix playlist",
        "rap mix playlist",
        "hip hop mix playlist",
        "pop hits playlist",
        "rock mix playlist",
        "electronic music mix playlist",
        "classical music playlist",
        "ქართული სიმღერები პლეილისტი",
        "sad emotional music playlist",
        "workout gym music playlist",
        "jazz music playlist",
        "rnb soul music playlist",
    )

    /**
     * One base song query per genre tab. ALL and LISTS have no entry, so loadGenre falls back to a
     * generic query for them and loadAllFeed skips any category missing here.
     */
    private val genreQueries = mapOf(
        HomeCategory.SPORT to "hard gym workout motivation music",
        HomeCategory.DRAMA to "cinematic emotional dark neoclassical piano orchestral soundtrack",
        HomeCategory.RAP to "rap song official audio",
        HomeCategory.HIPHOP to "hip hop song official audio",
        HomeCategory.ELECTRO to "club dj edm techno house music",
        HomeCategory.CLASSIC to "classical piano orchestra piece",
        HomeCategory.POP to "pop song hits official audio",
        HomeCategory.ROCK to "rock song official audio",
        HomeCategory.JAZZ to "jazz song official audio",
        HomeCategory.SOUL to "rnb soul song official audio",
    )

    /** Extra genre-specific song searches */
    internal val genreBoostQueries = mapOf(
        HomeCategory.SPORT to listOf(
            "crazy gym pump workout music",
            "powerful motivational workout music",
            "hard cardio running energy music",
            "beast mode gym training mix",
            "intense workout motivation mix 1 hour",
            "gym workout music mix 2 hours",
            "gym motivation song official audio",
        ),
        HomeCategory.ELECTRO to listOf(
            "club banger dj set",
            "techno club night dj",
            "deep house club mix 1 hour",
            "edm festival mix 1 hour",
            "trance club dj mix 1 hour",
            "electronic dance club music mix",
        ),
        HomeCategory.DRAMA to listOf(
            "Nicholas Britell Adagio emotional piano soundtrack",
            "Luke Richards most emotional cinematic music",
            "Amanati Aria catharsis neoclassical official audio",
            "Amanati Siren renaissance official audio",
            "HAVASI Prelude Age of Heroes piano",
            "Zack Hemsey The Way instrumental cinematic",
            "Rejects Collective Moonlight Burn epic dramatic hybrid",
            "CLANN I Hold You emotional",
            "Heldom Eolya Veturinn Her and the Sea",
            "Ultimus Cantus Seraphim epic choral",
            "William Joseph Nothing Else Matters piano emotional",
            "corandcrank Jay Aliyev MAHAJAD",
            "dark neoclassical depressive piano orchestral",
            "epic dramatic emotional trailer music instrumental",
            "cinematic sadness melancholic orchestra piano mix",
            "emotional acoustic melancholic ballad piano",
            "Dedublüman Belki akustik",
            "dark ambient melancholic cinematic score mix 1 hour",
            "emotional piano orchestra catharsis mix 2 hours",
        ),
        HomeCategory.RAP to listOf(
            "trap rap song official audio",
            "hard rap bars official audio",
            "best rap freestyle song",
            "rap mix 1 hour trap",
        ),
        HomeCategory.HIPHOP to listOf(
            "old school hip hop song official",
            "boom bap hip hop song official",
            "hip hop classic track official audio",
            "",
        ),
        HomeCategory.CLASSIC to listOf(
            "classical symphony orchestra",
            "mozart beethoven piano classical",
            "romantic classical piano piece",
            "classical music mix 1 hour",
        ),
        HomeCategory.POP to listOf(
            "top 40 pop hits official audio",
            "new pop single official audio",
            "chart pop song lyrics official",
            "pop hits mix 1 hour",
        ),
        HomeCategory.ROCK to listOf(
            "classic rock song official audio",
            "hard rock anthem official audio",
            "alternative rock song official",
            "rock songs mix 1 hour",
        ),
        HomeCategory.JAZZ to listOf(
            "smooth jazz instrumental song",
            "jazz standard vocal song",
            "bebop jazz song official",
            "jazz mix 1 hour",
        ),
        HomeCategory.SOUL to listOf(
            "classic soul song official audio",
            "rnb groove song official audio",
            "motown soul hit official audio",
            "rnb soul mix 1 hour",
        ),
    )

    /** Playlist/mix queries per top-level genre tab */
    private val genrePlaylistQueries = mapOf(
        HomeCategory.SPORT to listOf(
            "hard gym workout motivation playlist",
            "beast mode training energy playlist",
            "powerful cardio running playlist",
        ),
        HomeCategory.DRAMA to listOf(
            "dark neoclassical emotional piano playlist",
            "cinematic melancholic soundtrack playlist",
            "epic dramatic emotional hybrid music playlist",
            "cathartic depressive orchestral piano playlist",
            "HAVASI emotional piano playlist",
            "Amanati neoclassical playlist",
        ),
        HomeCategory.RAP to listOf("rap music playlist", "best rap hits playlist", "trap rap hits playlist"),
        HomeCategory.HIPHOP to listOf("hip hop music playlist", "old school hip hop playlist", "best hip hop hits playlist"),
        HomeCategory.ELECTRO to listOf("club dj electronic playlist", "techno house club playlist", "edm festival dance playlist"),
        HomeCategory.CLASSIC to listOf("classical music playlist", "best classical piano playlist", "orchestra classics playlist"),
        HomeCategory.POP to listOf("pop hits playlist", "top pop songs playlist", "new pop music playlist"),
        HomeCategory.ROCK to listOf("rock music playlist", "classic rock hits playlist", "best rock songs playlist"),
        HomeCategory.JAZZ to listOf("jazz music playlist", "smooth jazz playlist", "best jazz standards playlist"),
        HomeCategory.SOUL to listOf("rnb soul music playlist", "best soul songs playlist", "rnb hits playlist"),
    )

    /** Ranking modifiers — rotate per refresh so results vary */
    private val songRankingVariants = listOf(
        "most viewed",
        "most liked",
        "new songs 2026",
        "trending now viral",
        "fast rising popular",
        "most played hits",
        "top chart songs",
        "best of popular",
    )

    /**
     * Appended to playlist search bases; the choice is the seed or page modulo the 6 entries, so
     * consecutive refreshes rank playlists differently.
     */
    internal val playlistRankingVariants = listOf(
        "most viewed playlist",
        "most liked playlist",
        "new mix playlist",
        "trending playlist",
        "fast popular playlist",
        "top hits playlist",
    )

    /**
     * Appended to queries on later pages and on rotation so a repeated base query returns
     * different results; chosen by page or seed modulo the 16 entries.
     */
    internal val searchPaginationSuffixes = listOf(
        "ახალი სიმღერები", "ჰიტები კრებული", "საუკეთესო სიმღერები",
        "მიქსი პლეილისტი", "official music video", "live კონცერტი", "რემიქსი remix",
        "full album playlist", "პოპულარული ჰიტები", "acoustic / კარაოკე",
        "ძველი და ახალი ჰიტები", "nonstop music mix", "best hits collection",
        "სიმღერების სია", "top tracks", "ექსკლუზივი ახალი",
    )

    /** A genre item must contain at least one of these words (title + uploader, lowercase). */
    private val genreMustKeywords = mapOf(
        HomeCategory.SPORT to listOf(
            "workout", "training", "cardio", "fitness", "beast mode",
            "pump", "running", "motivation music",
        ),
        HomeCategory.DRAMA to listOf(
            "emotional", "cinematic", "soundtrack", "score", "orchestral",
            "orchestra", "neoclassical", "piano", "adagio", "prelude", "aria", "catharsis", "cathartic",
            "melanchol", "depress", "sorrow", "somber", "lament", "requiem", "grief", "dark ambient",
            "epic dramatic", "dramatic hybrid", "trailer music", "britell", "havasi", "amanati", "zack hemsey",
            "clann", "heldom", "rejects collective", "luke richards", "william joseph", "seraphim",
            "mahajad", "corandcrank", "dedublüman", "dedubluman", "ala gözlüm", "alagozlum",
        ),
        HomeCategory.RAP to listOf("trap", "freestyle", "bars"),
        HomeCategory.HIPHOP to listOf(),
        HomeCategory.ELECTRO to listOf(
            "techno", "house", "trance", "electro", "electronic", "dj set",
            "club", "festival",
        ),
        HomeCategory.CLASSIC to listOf(
            "classical", "orchestra", "symphony", "piano sonata", "mozart",
            "beethoven", "chopin",
        ),
        HomeCategory.POP to listOf("pop", "top 40", "chart"),
        HomeCategory.ROCK to listOf("rock", "metal", "punk", "alternative rock"),
        HomeCategory.JAZZ to listOf("jazz", "bebop", "swing"),
        HomeCategory.SOUL to listOf(),
    )

    /** A genre item containing any of these words is rejected. */
    private val genreForbiddenKeywords = mapOf(
        HomeCategory.SPORT to listOf("classical piano", "jazz standard", "opera"),
        HomeCategory.DRAMA to listOf(
            "romantic", "romance", "love song", "love songs", "wedding", "happy",
            "upbeat", "date night", "valentine", "feel good", "cheerful", "party mix", "dance remix", "club banger",
            "dj set", "nightclub", "trap beat", "trap type", "freestyle",
            "hiphop", "drill rap", "phonk", "grime", " bars ", "gym workout", "beast mode", "cardio",
            "სიყვარულის სიმღერ",
            " ჰიპჰოპ",
            "ჰიპ-ჰოპ",
        ),
        HomeCategory.RAP to listOf("classical orchestra", "smooth jazz", "gym workout motivation"),
        HomeCategory.HIPHOP to listOf("classical orchestra", "techno club", "gym workout"),
        HomeCategory.ELECTRO to listOf("classical orchestra", "acoustic ballad", "country song"),
        HomeCategory.CLASSIC to listOf("gym workout", "edm festival", "club dj"),
        HomeCategory.POP to listOf("classical symphony", "gym beast mode"),
        HomeCategory.ROCK to listOf("classical symphony", "deep house club"),
        HomeCategory.SOUL to listOf("techno club", "gym beast", "death metal"),
    )

    /**
     * Runs a plain search without a continuation token and with the default language arguments.
     * CancellationException is rethrown so that cancelling the caller's coroutine still propagates
     * (on the JVM the coroutine CancellationException is this same class); any other failure
     * becomes an empty list, so one failed query in a parallel batch does not sink the others.
     */
    internal suspend fun safeQuery(
        query: String,
        cookies: String?,
        params: String? = null,
        tokenKeyForSave: String? = null,
        strictMusicFilter: Boolean = false,
    ): List<YouTubeItem> {
        return try {
            queryInnerTube(query, cookies, params, null, tokenKeyForSave, strictMusicFilter)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Double-checked locking: the cheap volatile read skips the lock once init has succeeded. If
     * NewPipe.init throws, the flag stays false and the error is logged, so the next caller tries
     * again; callers carry on either way and rely on their own try blocks to absorb extractor
     * errors.
     */
    private fun ensureNewPipeInit() {
        if (!isNewPipeInit) {
            synchronized(this) {
                if (!isNewPipeInit) {
                    try {
                        NewPipe.init(DownloaderImpl.getInstance())
                        isNewPipeInit = true
                    } catch (e: Exception) {
                        Log.e(TAG, "NewPipe init error: ${e.message}")
                    }
                }
            }
        }
    }

    /**
     * Reads a raw Cookie header string from the UserSession preferences. Null means no context or
     * no saved login, and several methods treat null as signed out.
     */
    internal fun getSavedCookies(context: Context?): String? {
        return context?.getSharedPreferences("UserSession", Context.MODE_PRIVATE)?.getString("youtube_cookies", null)
    }

    /** Saved YouTube session cookies */
    fun youtubeRequestCookies(context: Context?): String? = getSavedCookies(context)

    /**
     * Collects up to 8 history and 8 liked items, strips fixed labels from each uploader name and
     * keeps names of 3 to 35 characters, without duplicates. Any exception from the managers is
     * swallowed, so a partial or empty list comes back instead of an error.
     */
    private fun getLocalTasteKeywords(context: Context?): List<String> {
        if (context == null) return emptyList()
        val list = arrayListOf<String>()
        try {
            val rawItems = ListeningHistoryManager.getHistory(context).take(8) + LikeManager.getLikedVideos(context).take(8)
            for (item in rawItems) {
                val cleanArtist = item.uploaderName.substringBefore("").replace("YouTube Music", "", false).replace("CymeRo", "", false).trim()
                if (cleanArtist.length in 3..35 && !cleanArtist.contains("")) list.add(cleanArtist)
            }
        } catch (e: Exception) {}
        return list.distinct()
    }

    /**
     * Builds one InnerTube search request, posts it on the IO dispatcher and collects every
     * recognised item from the response tree into results. Network, HTTP or JSON failures are
     * logged and produce whatever was collected, often an empty list, instead of throwing. When
     * tokenKeyForSave is given, the first continuation token found in the response is stored under
     * that key for the next page.
     */
    internal suspend fun queryInnerTube(
        query: String,
        cookies: String? = null,
        params: String? = null,
        continuationToken: String? = null,
        tokenKeyForSave: String? = null,
        strictMusicFilter: Boolean = false,
        hl: String = "",
        gl: String = "",
    ): List<YouTubeItem> {
        return withContext(Dispatchers.IO) {
            val results = mutableListOf<YouTubeItem>()
            try {
                val jsonObj = JSONObject().apply {
                    put("context", JSONObject().apply {
                        put("client", JSONObject().apply {
                            put("hl", hl)
                            put("gl", gl)
                            put("clientName", "")
                            put("clientVersion", "")
                        })
                    })
                    // The query field is left out when blank; continuation calls pass an empty
                    // query and rely on the token alone.
                    if (!query.isNullOrBlank()) put("query", query)
                    // Continuation and params are exclusive: with a token the filter params are
                    // not sent, so a playlist search continued by token has no params field.
                    if (!continuationToken.isNullOrBlank()) put("continuation", continuationToken)
                    else if (!params.isNullOrBlank()) put("params", params)
                }
                val body = jsonObj.toString().toRequestBody("application/json".toMediaTypeOrNull())

                val reqBuilder = Request.Builder()
                    .url(INNERTUBE_API_URL)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("User-Agent", DownloaderImpl.USER_AGENT)
                    .addHeader("Origin", "https://www.youtube.com")
                    .addHeader("Referer", "https://www.youtube.com/")
                    .addHeader("X-YouTube-Client-Name", "52")
                    .addHeader("X-YouTube-Client-Version", CLIENT_VERSION)
                    .addHeader("Accept-Language", "en-US,en;q=0.9")

                // The Cookie header is added only when a session string exists, so signed-out
                // requests carry no cookies at all.
                if (!cookies.isNullOrBlank()) reqBuilder.addHeader("Cookie", cookies)

                val request = reqBuilder.post(body).build()
                // Suspends until OkHttp delivers a response or fails; the response arrives open
                // and must be consumed or closed here.
                val response = executeCall(request)

                if (response.isSuccessful) {
                    // string() reads the whole body and closes it; an empty or malformed body
                    // makes JSONObject throw, which lands in the catch below and leaves results
                    // empty.
                    val resStr = response.body?.string() ?: ""
                    val jObj = JSONObject(resStr)

                    val extractedTokens = mutableListOf<String>()
                    extractItemsFromInnerTube(jObj, results, extractedTokens, strictMusicFilter)

                    if (!tokenKeyForSave.isNullOrBlank() && extractedTokens.isNotEmpty()) {
                        // Only the first token in traversal order is kept, overwriting any older
                        // token stored under the same key.
                        searchContinuationTokens[tokenKeyForSave] = extractedTokens.first()
                    }
                } else response.close()
            } catch (e: Exception) {
                // Logged at warning level; the method still returns normally with the partial
                // list.
                Log.w(TAG, "queryInnerTube error: ${e.message}")
            }
            return@withContext results
        }
    }

    /**
     * Bridges OkHttp's callback API to a suspend function. Cancelling the coroutine cancels the
     * HTTP call, which then reports onFailure; resuming an already cancelled continuation is
     * ignored by kotlinx.coroutines. The returned Response is open and owned by the caller, who
     * must read or close it.
     */
    private suspend fun executeCall(request: Request): Response = suspendCancellableCoroutine { cont ->
        val call = httpClient.newCall(request)
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                cont.resume(response)
            }
        })
    }

    /**
     * Depth-first walk over every JSONObject, including objects inside arrays. At each node it
     * first picks up a continuation token, then checks for lockup view models, classic video
     * renderers and legacy playlist renderers, and finally recurses into every child. All rows go
     * into the shared results list, and every duplicate check scans that list, so order follows
     * JSON key order and the first renderer seen for an id wins. An exception stops only the
     * current node and its children; each recursive call has its own try.
     */
    internal fun extractItemsFromInnerTube(json: JSONObject, results: MutableList<YouTubeItem>, outToken: MutableList<String>? = null, strictMusicFilter: Boolean = false) {
        try {
            if (outToken != null) {
                // The token can sit in either of two shapes; the contains check keeps the same
                // token from being added twice when it appears at several nodes.
                val token = json.optJSONObject("continuationItemRenderer")?.optJSONObject("continuationEndpoint")?.optJSONObject("continuationCommand")?.optString("token")
                    ?: json.optJSONObject("nextContinuationData")?.optString("continuation")
                if (!token.isNullOrBlank() && !outToken.contains(token)) outToken.add(token)
            }
            // Lockup view models (playlists and videos)
            json.optJSONObject("lockupViewModel")?.let { lockup ->
                parsePlaylistLockup(lockup, results)
                // Both parsers run on every lockup, but each returns unless contentType matches
                // its own kind, so at most one of them adds a row.
                parseVideoLockup(lockup, results)
            }
            // Classic video renderers
            (json.optJSONObject("videoRenderer")
                ?: json.optJSONObject("compactVideoRenderer")
                ?: json.optJSONObject("playlistVideoRenderer"))?.let { vr ->
                val vId = vr.optString("videoId")
                // Skips the video when any existing row's URL already contains its id, which also
                // stops a lockup and a classic renderer for the same video from both appearing.
                if (vId.isNotBlank() && results.none { it.url.contains("" + vId) }) {
                    val lengthObj = vr.optJSONObject("lengthText")
                    val durSimple = lengthObj?.optString("simpleText")
                    val durRun = lengthObj?.optJSONArray("runs")?.optJSONObject(0)?.optString("text")
                    // Duration comes from simpleText or the first run, then is normalised, so
                    // "03:07" becomes "3:07" and "0:04:05" becomes "4:05".
                    val durationText = normalizeDurationText(durSimple ?: durRun ?: "")

                    // STRICT MUSIC FILTER: skip items without a resolved duration (Shorts and similar)
                    if (strictMusicFilter && (durationText.isBlank() || !durationText.contains(":"))) {
                        return@let
                    }

                    val titleObj = vr.optJSONObject("title")
                    // optString returns an empty string, not null, for a missing key, so the later
                    // fallbacks only apply when the runs array or title object itself is missing.
                    val title = titleObj?.optJSONArray("runs")?.optJSONObject(0)?.optString("text") ?: titleObj?.optString("simpleText") ?: vr.optString("title")
                    val ownerObj = vr.optJSONObject("ownerText") ?: vr.optJSONObject("shortBylineText") ?: vr.optJSONObject("longBylineText")
                    val ownerName = ownerObj?.optJSONArray("runs")?.optJSONObject(0)?.optString("text") ?: ownerObj?.optString("simpleText") ?: "YouTube Music"
                    // The duration is stored inside the uploader field after " • ", for example
                    // "Artist • 3:45"; durationSeconds later parses the text after the first
                    // bullet, so it is not appended when the owner name already contains a bullet.
                    val uploader = if (durationText.isNotBlank() && !ownerName.contains("•")) ownerName + " • " + durationText else ownerName
                    val thumbsArr = vr.optJSONObject("thumbnail")?.optJSONArray("thumbnails")
                    // Takes the last thumbnail in the array; protocol-relative URLs starting with
                    // // get an https: prefix below.
                    val tUrl = thumbsArr?.optJSONObject(thumbsArr.length() - 1)?.optString("url")
                    val thumbnail = if (!tUrl.isNullOrBlank()) {
                        if (tUrl.startsWith("//")) "https:$tUrl" else tUrl
                    } else {
                        "$vId"
                    }
                    // Classic renderers always produce single-video rows with isPlaylist false.
                    results.add(YouTubeItem("https://www.youtube.com/watch?v=$vId", title, uploader, thumbnail, false))
                }
            }
            // Legacy playlist renderers — shown as mix rows, as playlists when they carry a playlist id
            (json.optJSONObject("playlistRenderer") ?: json.optJSONObject("compactPlaylistRenderer"))?.let { pr ->
                val firstVideoEndpoint = pr.optJSONObject("navigationEndpoint")?.optJSONObject("watchEndpoint")
                    ?: pr.optJSONArray("videos")?.optJSONObject(0)?.optJSONObject("childVideoRenderer")?.optJSONObject("navigationEndpoint")?.optJSONObject("watchEndpoint")

                // The first video id comes from the renderer's own watch endpoint, or else from
                // the first child video listed inside it.
                val vId = firstVideoEndpoint?.optString("videoId") ?: ""
                val plId = pr.optString("playlistId").ifBlank { firstVideoEndpoint?.optString("playlistId") ?: "" }
                // A row needs a first video id because the URL built below is a watch URL;
                // playlists without one are dropped.
                if (vId.isBlank()) return@let
                // Only one row per playlist id
                if (results.any { it.url.contains("list=$plId") } && plId.isNotBlank()) return@let
                val title = pr.optJSONObject("title")?.optString("simpleText")
                    ?: pr.optJSONObject("title")?.optJSONArray("runs")?.optJSONObject(0)?.optString("text")
                    ?: ""
                // videoCountText may be split over several runs; optArrayText joins them before
                // shortPlaylistCount shortens the label.
                var videosLabel = ""
                pr.optJSONObject("videoCountText")?.let { vct ->
                    videosLabel = optArrayText(vct)
                }
                // Uploader is the first run of the short or long byline, else a fixed label.
                val uploader = (pr.optJSONObject("shortBylineText") ?: pr.optJSONObject("longBylineText"))
                    ?.optJSONArray("runs")?.optJSONObject(0)?.optString("text")
                    ?: "საჯარო პლეილისტი"
                val thumbStr = "$vId"
                val countLabel = shortPlaylistCount(videosLabel)
                // With a playlist id the row opens the first video inside that list and is flagged
                // as a playlist; without one it is a single watch URL with isPlaylist false.
                val playlistUrl = if (plId.isBlank()) "https://www.youtube.com/watch?v=$vId"
                else "https://www.youtube.com/watch?v=$vId&list=$plId"
                results.add(
                    YouTubeItem(
                        playlistUrl,
                        title,
                        if (countLabel.isNotBlank()) uploader + " • " + countLabel else uploader,
                        thumbStr,
                        plId.isNotBlank(),
                    )
                )
            }
            // Recurse into child objects and arrays
            val keys = json.keys()
            // Recursion covers every key, so items nested at any depth inside sections, shelves or
            // continuation payloads are found.
            while (keys.hasNext()) {
                val k = keys.next()
                val child = json.opt(k)
                if (child is JSONObject) extractItemsFromInnerTube(child, results, outToken, strictMusicFilter)
                else if (child is JSONArray) {
                    for (i in 0 until child.length()) {
                        val arrItem = child.opt(i)
                        // Only objects inside arrays are visited; strings and numbers in arrays
                        // are skipped.
                        if (arrItem is JSONObject) extractItemsFromInnerTube(arrItem, results, outToken, strictMusicFilter)
                    }
                }
            }
        } catch (e: Exception) {}
    }

    /** Songs from a YouTube playlist. */
    suspend fun getPlaylistTracks(playlistId: String): List<YouTubeItem> = withContext(Dispatchers.IO) {
        // NewPipe must be initialised before the extractor is created; if init failed, the
        // exception below is caught and an empty list comes back.
        ensureNewPipeInit()
        val out = mutableListOf<YouTubeItem>()
        try {
            // Uses the service with id 0 and opens the playlist page for the given id.
            val s = NewPipe.getService(0)
            val extractor = s.getPlaylistExtractor("https://www.youtube.com/playlist?list=$playlistId")
            extractor.fetchPage()
            val page = extractor.initialPage
            out.addAll(page.items.filterIsInstance<StreamInfoItem>().map {
                // NewPipe items carry no " • duration" suffix in the uploader, so durationSeconds
                // returns null for them and isSongItem rejects only rows whose title contains
                // "shorts".
                YouTubeItem(it.url, it.name, it.uploaderName ?: "", it.thumbnails.getOrNull(it.thumbnails.size - 1)?.url ?: "", false)
            }.filter { isSongItem(it) })
            var token = page.nextPage
            // The 120 cap is checked before each fetch, so the result can exceed 120 by up to one
            // page; a null page or missing next token ends the loop.
            while (token != null && out.size < 120) {
                val next = extractor.getPage(token) ?: break
                out.addAll(next.items.filterIsInstance<StreamInfoItem>().map {
                    YouTubeItem(it.url, it.name, it.uploaderName ?: "", it.thumbnails.getOrNull(it.thumbnails.size - 1)?.url ?: "", false)
                }.filter { isSongItem(it) })
                token = next.nextPage
            }
        } catch (e: Exception) {
            // Any extractor error is logged and the tracks gathered so far are still returned.
            Log.w(TAG, "getPlaylistTracks error: ${e.message}")
        }
        // Deduplicates by URL because the same video can appear more than once in a playlist.
        out.distinctBy { it.url }
    }

    /**
     * Turns a video lockup view model into a single-video row. Only LOCKUP_CONTENT_TYPE_VIDEO is
     * handled; parsePlaylistLockup covers playlists.
     */
    private fun parseVideoLockup(lockup: JSONObject, results: MutableList<YouTubeItem>) {
        val cType = lockup.optString("contentType")
        if (cType != "LOCKUP_CONTENT_TYPE_VIDEO") return

        val rCtx = lockup.optJSONObject("rendererContext")
        val cCtx = rCtx?.optJSONObject("commandContext")
        val cmd = cCtx?.optJSONObject("")?.optJSONObject("innertubeCommand")
        val watchEndpoint = cmd?.optJSONObject("watchEndpoint")

        // The id normally comes from contentId; the watch endpoint inside the renderer context is
        // only a fallback when that is blank.
        val videoId = lockup.optString("contentId").ifBlank {
            watchEndpoint?.optString("videoId") ?: ""
        }
        // Skips the lockup when any existing row's URL contains this id, matching the rule used
        // for classic renderers.
        if (videoId.isBlank() || results.any { it.url.contains("$videoId") }) return

        val meta = lockup.optJSONObject("metadata")?.optJSONObject("lockupMetadataViewModel")
        // A missing title leaves an empty string here; rows are added with whatever title text
        // exists.
        val title = meta?.optJSONObject("title")?.optString("content")?.ifBlank { "" } ?: ""
        // The uploader is the first part of the first metadata row, or "YouTube" when that path is
        // missing or blank.
        val uploader = meta?.optJSONObject("metadata")
            ?.optJSONObject("contentMetadataViewModel")
            ?.optJSONArray("metadataRows")?.optJSONObject(0)
            ?.optJSONArray("metadataParts")?.optJSONObject(0)
            ?.optJSONObject("text")?.optString("content")
            ?.ifBlank { "YouTube" } ?: "YouTube"
        // Duration comes from the first non-empty thumbnail badge, normalised the same way as the
        // classic renderers.
        val durationText = normalizeDurationText(lockupBadgeText(lockup))
        val thumbArr = lockup.optJSONObject("contentImage")?.optJSONObject("thumbnailViewModel")
            ?.optJSONObject("image")?.optJSONArray("sources")
        // coerceAtLeast(0) keeps the index valid for an empty sources array; opt on a missing
        // index returns null, so rawThumb becomes empty.
        val rawThumb = thumbArr?.optJSONObject((thumbArr.length() - 1).coerceAtLeast(0))?.optString("url") ?: ""
        val thumbnail = if (rawThumb.startsWith("//")) "https:$rawThumb"
        else rawThumb.ifBlank { "$videoId" }

        // The duration is appended only when it has a colon, so text badges without a clock value
        // never reach durationSeconds.
        val uploaderWithDur = if (durationText.isNotBlank() && durationText.contains(":")) uploader + " • " + durationText
        else uploader

        results.add(
            YouTubeItem(
                "https://www.youtube.com/watch?v=$videoId",
                title,
                uploaderWithDur,
                thumbnail,
                false
            )
        )
    }

    /**
     * Scans the thumbnail overlays in order and returns the text of the first badge of the first
     * overlay that has any, checking the bottom overlay before the badge overlay; empty when no
     * overlay carries text.
     */
    private fun lockupBadgeText(lockup: JSONObject): String {
        val overlays = lockup.optJSONObject("contentImage")?.optJSONObject("thumbnailViewModel")?.optJSONArray("overlays") ?: return ""
        for (i in 0 until overlays.length()) {
            val ov = overlays.optJSONObject(i) ?: continue
            val bottom = ov.optJSONObject("thumbnailBottomOverlayViewModel")?.optJSONArray("badges")
            val topBadges = ov.optJSONObject("thumbnailOverlayBadgeViewModel")?.optJSONArray("thumbnailBadges")
            // An overlay with neither badge array is skipped instead of ending the scan.
            val badges = bottom ?: topBadges ?: continue
            val text = badges.optJSONObject(0)?.optJSONObject("thumbnailBadgeViewModel")?.optString("text").orEmpty()
            if (text.isNotBlank()) return text
        }
        return ""
    }

    /**
     * Turns a playlist lockup into a playlist row. The playlist id comes from the watch endpoint,
     * else from contentId; the row is skipped if the id is blank, if an existing URL already
     * contains it, or if no thumbnail can be found.
     */
    private fun parsePlaylistLockup(lockup: JSONObject, results: MutableList<YouTubeItem>) {
        val cType = lockup.optString("contentType")
        val contentId = lockup.optString("contentId")
        val isPlaylist = cType == "LOCKUP_CONTENT_TYPE_PLAYLIST"
        if (!isPlaylist) return

        val rCtx = lockup.optJSONObject("rendererContext")
        val cCtx = rCtx?.optJSONObject("commandContext")
        val cmd = cCtx?.optJSONObject("")?.optJSONObject("innertubeCommand")
        val watchEndpoint = cmd?.optJSONObject("watchEndpoint")

        val videoId = watchEndpoint?.optString("videoId") ?: ""
        // Prefers the playlist id on the watch endpoint so the URL's video and list come from the
        // same command.
        val playlistId = watchEndpoint?.optString("playlistId").orEmpty().ifBlank { lockup.optString("contentId") }
        // Substring match on the id, so a row for the same list in any URL form counts as a
        // duplicate.
        if (playlistId.isBlank() || results.any { it.url.contains(playlistId) }) return

        val meta = lockup.optJSONObject("metadata")?.optJSONObject("lockupMetadataViewModel")
        val title = meta?.optJSONObject("title")?.optString("content")?.ifBlank { "Playlist" } ?: "Playlist"
        val uploader = meta?.optJSONObject("metadata")
            ?.optJSONObject("contentMetadataViewModel")
            ?.optJSONArray("metadataRows")?.optJSONObject(0)
            ?.optJSONArray("metadataParts")?.optJSONObject(0)
            ?.optJSONObject("text")?.optString("content")
            ?.ifBlank { "YouTube" } ?: "YouTube"
        // Collects the video-count badge text from the collection thumbnail overlays.
        var videosLabel = ""
        lockup.optJSONObject("contentImage")
            ?.optJSONObject("collectionThumbnailViewModel")
            ?.optJSONObject("primaryThumbnail")
            ?.optJSONObject("thumbnailViewModel")
            ?.optJSONArray("overlays")
            ?.let { overlays ->
                for (i in 0 until overlays.length()) {
                    val t = overlays.optJSONObject(i)
                        ?.optJSONObject("thumbnailOverlayBadgeViewModel")
                        ?.optJSONArray("thumbnailBadges")
                        ?.optJSONObject(0)
                        ?.optJSONObject("thumbnailBadgeViewModel")
                        ?.optString("text")
                        .orEmpty()
                    // Every non-blank badge overwrites the previous one, so the last overlay with
                    // text wins.
                    if (t.isNotBlank()) videosLabel = t
                }
            }
        val thumbArr = lockup.optJSONObject("contentImage")
            ?.optJSONObject("collectionThumbnailViewModel")
            ?.optJSONObject("primaryThumbnail")
            ?.optJSONObject("thumbnailViewModel")
            ?.optJSONObject("image")
            ?.optJSONArray("sources")
        // For an empty sources array the index is -1; opt returns null for an out-of-range index,
        // so rawThumb becomes empty and playlistThumb falls back to the video id.
        val rawThumb = thumbArr?.optJSONObject((thumbArr.length() - 1))?.optString("url").orEmpty()
        val thumbnail = playlistThumb(rawThumb, videoId)
        // A playlist row without any thumbnail is not added.
        if (thumbnail.isBlank()) return

        val countLabel = shortPlaylistCount(videosLabel)
        // Without a first video the row points to the playlist page; with one it opens that video
        // inside the list.
        val url = if (videoId.isBlank()) "https://www.youtube.com/playlist?list=$playlistId"
        else "https://www.youtube.com/watch?v=$videoId&list=$playlistId"
        results.add(
            YouTubeItem(
                url,
                title,
                if (countLabel.isNotBlank()) uploader + " • " + countLabel else uploader,
                thumbnail,
                true,
            )
        )
    }

    /**
     * Protocol-relative URLs get an https: prefix and other non-blank URLs are kept. When there is
     * no URL, a string built from the video id is returned instead; an empty result tells callers
     * to skip the row.
     */
    private fun playlistThumb(rawThumb: String, videoId: String): String {
        val thumb = when {
            rawThumb.startsWith("//") -> "https:$rawThumb"
            rawThumb.isNotBlank() -> rawThumb
            else -> ""
        }
        if (thumb.isNotBlank()) return thumb
        if (videoId.isNotBlank()) return "$videoId"
        return ""
    }

    /**
     * Text scan over a raw response for playlist lockups. For each quoted marker it takes a window
     * from 3000 characters before to 2500 after, pulls the playlist id (else contentId), title,
     * video-count text and thumbnail from that window by regex, and adds a playlist row. Rows
     * already in results count toward the limit of 24 playlists.
     */
    internal fun extractPlaylistsFromRaw(raw: String, results: MutableList<YouTubeItem>) {
        val marker = "\"LOCKUP_CONTENT_TYPE_PLAYLIST\""
        var searchFrom = 0
        // The count covers every playlist row in results, including rows that were there before
        // this call.
        while (results.count { it.isPlaylist } < 24) {
            val markerIndex = raw.indexOf(marker, searchFrom)
            if (markerIndex < 0) break
            // Moving the search start past the current marker guarantees progress, so the loop
            // ends once the markers run out even when every window is skipped.
            searchFrom = markerIndex + marker.length

            // Window bounds are clamped to the string, so markers near either end still get a
            // shorter window.
            val start = (markerIndex - 3000).coerceAtLeast(0)
            val end = (markerIndex + 2500).coerceAtMost(raw.length)
            val window = raw.substring(start, end)
            // The first playlistId in the window is taken, falling back to the first contentId.
            val playlistId = Regex("\"playlistId\"\\s*:\\s*\"([^\"]+)\"").find(window)
                ?.groupValues?.getOrNull(1)
                ?: Regex("\"contentId\"\\s*:\\s*\"([^\"]+)\"").find(window)
                    ?.groupValues?.getOrNull(1).orEmpty()
            val videoId = Regex("").find(window)
                ?.groupValues?.getOrNull(1).orEmpty()
            // The title pattern allows backslash-escaped characters inside the quotes; afterwards
            // escaped double quotes are unescaped, and when nothing is found the title becomes
            // "Playlist".
            val title = Regex("\"content\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").find(window)
                ?.groupValues?.getOrNull(1)
                ?.replace("\\\"", "\"")
                ?.replace("", "&")
                .orEmpty()
                .ifBlank { "Playlist" }
            // Case-insensitive: the first text value containing "video" is taken as the count
            // label, for example "24 videos".
            val videoCountLabel = Regex(
                "\"text\"\\s*:\\s*\"([^\"]*(?:video|videos)[^\"]*)\"",
                RegexOption.IGNORE_CASE,
            ).find(window)?.groupValues?.getOrNull(1).orEmpty()
            val rawThumb = Regex("").find(window)?.value.orEmpty()
            val thumbnail = playlistThumb(rawThumb, videoId)

            // Rows with no id or thumbnail, or whose id already appears in a URL, are skipped, but
            // the scan goes on with the next marker.
            if (playlistId.isBlank() || thumbnail.isBlank() || results.any { it.url.contains(playlistId) }) continue
            val countLabel = shortPlaylistCount(videoCountLabel)
            val url = if (videoId.isBlank()) "https://www.youtube.com/playlist?list=$playlistId"
            else "https://www.youtube.com/watch?v=$videoId&list=$playlistId"
            results.add(
                YouTubeItem(
                    url,
                    title,
                    if (countLabel.isNotBlank()) "YouTube • $countLabel" else "YouTube",
                    thumbnail,
                    true,
                )
            )
        }
    }

    /**
     * Shortens a video-count label for display. Blank gives blank, any "+" gives "50+", and
     * otherwise a number is taken from the label: below 50 it is shown as is and 50 or more
     * becomes "50+", so 12 stays "12" and 200 becomes "50+". When no number parses, the raw label
     * is returned unchanged.
     */
    private fun shortPlaylistCount(raw: String): String {
        if (raw.isBlank()) return ""
        if (raw.contains("+")) return "50+"
        val n = Regex("").find(raw)?.value?.toIntOrNull() ?: return raw
        return if (n < 50) n.toString() else "50+"
    }

    /**
     * Joins the text of every run in order, so a count split over runs comes back as one string;
     * falls back to simpleText, then to an empty string.
     */
    private fun optArrayText(obj: JSONObject): String {
        val arr = obj.optJSONArray("runs")
        if (arr != null && arr.length() > 0) {
            val sb = StringBuilder()
            for (i in 0 until arr.length()) sb.append(arr.optJSONObject(i)?.optString("text") ?: "")
            return sb.toString()
        }
        return obj.optString("simpleText", "")
    }

    // ─── Cached Home Feed ────────────────────────────────────────────────────

    fun getCachedHomeFeed(context: Context?): List<YouTubeItem> {
        // Returns an empty list without a context or cached JSON. Entries missing a URL or title
        // are skipped, and if the JSON is corrupt the rows parsed before the error are kept.
        if (context == null) return emptyList()
        val prefs = context.getSharedPreferences(PREFS_HOME_CACHE, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_CACHED_FEED, null) ?: return emptyList()
        val items = mutableListOf<YouTubeItem>()
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val url = obj.optString("url")
                val title = obj.optString("title")
                if (url.isBlank() || title.isBlank()) continue
                // A missing uploader defaults to "CymeRo", a missing thumbnail to an empty string,
                // and a missing flag to false.
                items.add(YouTubeItem(url, title, obj.optString("uploader", "CymeRo"), obj.optString("thumbnail", ""), obj.optBoolean("isPlaylist")))
            }
        } catch (e: Exception) {}
        // Shuffled on every read, so the cached rows appear in a new order each time they are
        // shown.
        return items.shuffled()
    }

    /**
     * An empty feed is never saved, so the previous cache stays in place after a load that
     * returned nothing. Write errors are ignored.
     */
    private fun saveCachedHomeFeed(context: Context?, items: List<YouTubeItem>) {
        if (context == null || items.isEmpty()) return
        try {
            val arr = JSONArray()
            // A random 50 of the items are stored, so a large feed is sampled rather than
            // truncated from the front.
            items.shuffled().take(50).forEach { item ->
                arr.put(JSONObject().apply {
                    put("url", item.url); put("title", item.title)
                    put("uploader", item.uploaderName); put("thumbnail", item.thumbnail)
                    put("isPlaylist", item.isPlaylist)
                })
            }
            context.getSharedPreferences(PREFS_HOME_CACHE, Context.MODE_PRIVATE)
                .edit().putString(KEY_CACHED_FEED, arr.toString()).apply()
        } catch (e: Exception) {}
    }

    // ─── Home Feed — short songs + playlists ────────────────────────────────

    fun clearFeedContinuation(category: HomeCategory) {
        // Removes both the songs and lists tokens of one tab; for RAP that is every key starting
        // with "home:RAP:", so the next later-page load falls back to suffix queries.
        val prefix = "home:${category.name}:"
        // Keys are copied into a list first, so removal does not happen while the key view is
        // being iterated.
        searchContinuationTokens.keys.filter { it.startsWith(prefix) }.forEach {
            searchContinuationTokens.remove(it)
        }
    }

    /**
     * Entry point for every home tab, running on the IO dispatcher. ALL uses the full rotated feed
     * for page 1 and loadAllMore after that; LISTS shows playlists only; every other category goes
     * through loadGenre. forUserRefresh becomes the rotate flag, which advances the seed and
     * prefers unseen items.
     */
    suspend fun loadHomeCategory(
        category: HomeCategory,
        page: Int,
        context: Context? = null,
        forUserRefresh: Boolean = false,
    ): List<YouTubeItem> = withContext(Dispatchers.IO) {
        val cookies = getSavedCookies(context)
        when (category) {
            HomeCategory.ALL -> if (page <= 1) loadAllFeed(context, cookies, forUserRefresh) else loadAllMore(page, cookies)
            HomeCategory.LISTS -> loadLists(page, cookies, context, forUserRefresh)
            else -> loadGenre(category, page, cookies, context, forUserRefresh)
        }
    }

    /**
     * Builds the first ALL page. Song and playlist queries are picked from the fixed lists by the
     * seed, run in parallel, filtered to songs and playlists, and woven together. The first query
     * of each kind saves its continuation token for loadAllMore, and a non-empty result is
     * remembered (when rotating) and cached.
     */
    internal suspend fun loadAllFeed(
        context: Context?,
        cookies: String?,
        rotate: Boolean,
    ): List<YouTubeItem> {
        // Songs and playlists from rotated queries, woven together.
        val seed = refreshSeed(context, rotate)
        // Stored on every call, rotating or not.
        context?.getSharedPreferences(PREFS_HOME_CACHE, Context.MODE_PRIVATE)
            ?.edit()?.putInt(KEY_LAST_GENRE_INDEX, seed % diverseFeedQueries.size)?.apply()
        // The ranking modifier for the first query is the seed modulo 8.
        val rank = songRankingVariants[seed % songRankingVariants.size]
        val recent = if (rotate) recentShownUrls(context) else emptySet()
        // Every category except ALL and LISTS, starting at the seed position; the order decides
        // which genres actually survive the cut on songQueries below.
        val pickedGenres = pickRotated(
            HomeCategory.entries.filter { it != HomeCategory.ALL && it != HomeCategory.LISTS },
            seed,
            HomeCategory.entries.count { it != HomeCategory.ALL && it != HomeCategory.LISTS },
        )
        val songQueries = buildList {
            // For seed 30 this is diverse query 30 % 28 = 2 followed by ranking 30 % 8 = 6, giving
            // "deep house mix 1 hour top chart songs".
            add("${diverseFeedQueries[seed % diverseFeedQueries.size]} $rank")
            add(diverseFeedQueries[(seed + 7) % diverseFeedQueries.size])
            // Four consecutive duration-variety queries starting at seed % 7, so seed 30 takes
            // entries 2, 3, 4 and 5.
            add(durationVarietyQueries[seed % durationVarietyQueries.size])
            add(durationVarietyQueries[(seed + 1) % durationVarietyQueries.size])
            add(durationVarietyQueries[(seed + 2) % durationVarietyQueries.size])
            add(durationVarietyQueries[(seed + 3) % durationVarietyQueries.size])
            // Each genre adds its base query with a ranking modifier, plus one boost query when it
            // has boosts. Because take() keeps only the first 12 or 16 distinct queries, the six
            // fixed queries plus two per genre mean only the first three genres make it without
            // rotation and the first five with it.
            pickedGenres.forEachIndexed { i, cat ->
                genreQueries[cat]?.let {
                    val boosts = genreBoostQueries[cat].orEmpty()
                    val r = songRankingVariants[(seed + i) % songRankingVariants.size]
                    add("$it $r")
                    if (boosts.isNotEmpty()) {
                        add("${boosts[(seed + i) % boosts.size]} ${songRankingVariants[(seed + i + 2) % songRankingVariants.size]}")
                    }
                }
            }
            // The two extra rotation queries come last, so they are kept only if the cap has not
            // already been reached.
            if (rotate) {
                add(diverseFeedQueries[(seed + 13) % diverseFeedQueries.size])
                add("${diverseFeedQueries[(seed + 3) % diverseFeedQueries.size]} ${searchPaginationSuffixes[seed % searchPaginationSuffixes.size]}")
            }
        }.distinct().take(if (rotate) 16 else 12)
        // Playlist queries: a rotated base with a ranking modifier, then one or three more rotated
        // bases starting five positions later, then one playlist base for each of the first one or
        // three picked genres; deduplicated and capped at 3, or 5 when rotating.
        val listQueries = buildList {
            add("${pickRotated(allGenrePlaylistBases(), seed, 1).first()} ${playlistRankingVariants[seed % playlistRankingVariants.size]}")
            addAll(pickRotated(allGenrePlaylistBases(), seed + 5, if (rotate) 3 else 1))
            pickedGenres.take(if (rotate) 3 else 1).forEachIndexed { i, cat ->
                genrePlaylistQueries[cat]?.let { list ->
                    if (list.isNotEmpty()) add(list[(seed + i) % list.size])
                }
            }
        }.distinct().take(if (rotate) 5 else 3)
        // Songs and playlists are fetched by two parallel jobs, each firing all of its queries in
        // parallel; coroutineScope waits for both and cancels the other if one fails.
        val (songs, lists) = coroutineScope {
            val songsJob = async {
                val raw = songQueries.mapIndexed { i, q ->
                    async { safeQuery(q, cookies, null, if (i == 0) "home:ALL:songs" else null) }
                }.awaitAll().flatten().filter { isSongItem(it) }.distinctBy { it.url }
                val unseen = raw.filterNot { it.url in recent }
                // Unseen songs are used alone only if they are at least a third of the results:
                // with 30 raw and 12 unseen the feed shows those 12; with 8 unseen it shows all
                // 30. Without rotation recent is empty, so unseen equals raw.
                balanceSongs(if (unseen.size >= raw.size / 3) unseen else raw)
            }
            val listsJob = async {
                val raw = listQueries.mapIndexed { i, q ->
                    async { safeQuery(q, cookies, null, if (i == 0) "home:ALL:lists" else null) }
                }.awaitAll().flatten()
                // Playlists are deduplicated by list id, not by full URL, and recently shown ones
                // move to the end.
                preferUnseen(raw.filter { it.isPlaylist }.distinctBy { playlistKey(it.url) }, recent)
            }
            songsJob.await() to listsJob.await()
        }
        // A woven feed is remembered only on rotation, but cached every time it is non-empty.
        val woven = weaveFeed(songs, lists)
        if (woven.isNotEmpty()) {
            if (rotate) rememberShownUrls(context, woven)
            saveCachedHomeFeed(context, woven)
            return woven
        }
        val fb = if (songs.isNotEmpty()) songs else lists
        if (rotate && fb.isNotEmpty()) rememberShownUrls(context, fb)
        return fb
    }

    /**
     * Same contract as safeQuery, including rethrowing cancellation, but it passes explicit hl and
     * gl values and never uses the strict filter.
     */
    internal suspend fun safeQueryEn(
        query: String,
        cookies: String?,
        params: String? = null,
        tokenKeyForSave: String? = null,
    ): List<YouTubeItem> {
        return try {
            queryInnerTube(query, cookies, params, null, tokenKeyForSave, false, "", "")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────
    internal fun ensurePlaylistThumb(item: YouTubeItem): YouTubeItem {
        // A thumbnail that already exists is left alone. Otherwise the video id is taken from
        // between "v=" and the next "&", so "watch?v=abc123&list=PL1" gives "abc123"; ids shorter
        // than 6 characters leave the item unchanged, and a longer id becomes the thumbnail value.
        if (item.thumbnail.isNotBlank()) return item
        val vid = item.url.substringAfter("v=", "").substringBefore("&")
        if (vid.isBlank() || vid.length < 6) return item
        return item.copy(thumbnail = "$vid")
    }

    /** Songs only — no /playlist links, no raw Shorts URLs without real watch?v. */
    internal fun isSongItem(item: YouTubeItem, allowLongMix: Boolean = false): Boolean {
        // Net rule: a watch URL that is not a playlist, and no "shorts" in the title unless the
        // parsed duration is at least 60 s. "Song #shorts" with "Artist • 0:45" is rejected, the
        // same title with "• 2:10" is kept, and a "shorts" title with no duration is rejected.
        if (item.isPlaylist) return false
        if (!item.url.contains("watch?v=")) return false
        val sec = durationSeconds(item)
        // A missing duration counts as short here, so a Shorts-style title is kept only with a
        // known duration of 60 s or more.
        if (looksLikeShortsTitle(item.title) && (sec == null || sec < 60)) return false
        return allowLongMix || sec != null || !looksLikeShortsTitle(item.title)
    }

    /**
     * Rewrites m:ss or h:mm:ss into a canonical form and returns the trimmed input unchanged for
     * anything else. Examples: "03:07" gives "3:07", "0:04:05" gives "4:05", "1:2:3" gives
     * "1:02:03", while "1:75", "75:00" and "LIVE" come back as is, because minutes and seconds
     * must be 0..59.
     */
    private fun normalizeDurationText(raw: String): String {
        val v = raw.trim()
        if (v.isBlank()) return v
        if (!v.contains(":")) return v
        val parts = v.split(":")
        // A non-numeric part returns the original text from inside the lambda, so "1:ab" stays
        // "1:ab".
        val nums = parts.map { it.trim().toIntOrNull() ?: return v }
        val (h, m, s) = when (nums.size) {
            2 -> Triple(0, nums[0], nums[1])
            3 -> Triple(nums[0], nums[1], nums[2])
            else -> return v
        }
        if (m !in 0..59 || s !in 0..59 || h < 0) return v
        return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, s) else "%d:%02d".format(Locale.US, m, s)
    }

    /**
     * Lowercase substring test: "shorts" alone already matches "#shorts" and any title that merely
     * contains the word.
     */
    private fun looksLikeShortsTitle(title: String): Boolean {
        val t = title.lowercase(Locale.ROOT)
        return t.contains("#shorts") || t.contains("shorts")
    }

    /**
     * ALL and LISTS accept everything. For a genre, title and uploader are lowercased and joined;
     * any forbidden substring rejects the item first, then at least one required substring must
     * appear. Genres with an empty required list, or none at all, accept every item that is not
     * forbidden. Matching is by substring, so "pop" also accepts "popular".
     */
    internal fun matchesGenre(category: HomeCategory, item: YouTubeItem): Boolean {
        if (category == HomeCategory.ALL || category == HomeCategory.LISTS) return true
        val text = "${item.title} ${item.uploaderName}".lowercase(Locale.ROOT)

        // ჯერ შევამოწმოთ ამკრძალავი (Forbidden) სიტყვები
        val forbidden = genreForbiddenKeywords[category] ?: emptyList()
        if (forbidden.any { text.contains(it) }) return false

        val mustKeywords = genreMustKeywords[category] ?: emptyList()
        if (mustKeywords.isEmpty()) return true
        return mustKeywords.any { text.contains(it) }
    }

    /**
     * The regex needs 60, 90, 120 or 180 right after a word boundary, so "90 min" and "60minutes"
     * match but "160 minutes" does not; the literal phrases are plain substring checks.
     */
    private fun hasHourMixHint(title: String): Boolean {
        val t = title.lowercase(Locale.ROOT)
        return Regex("\\b(60|90|120|180)\\s*(min|mins|minutes)\\b").containsMatchIn(t) ||
            t.contains("nonstop") ||
            t.contains("full set") ||
            t.contains("continuous mix")
    }

    /**
     * Loose test: " mix", "mix " or a title ending in "mix" all count, so a title ending in
     * "remix" is treated as a long mix too.
     */
    private fun looksLikeLongMixTitle(title: String): Boolean {
        val t = title.lowercase(Locale.ROOT)
        return hasHourMixHint(title) ||
            t.contains(" mix") ||
            t.endsWith("mix") ||
            t.contains("mix ") ||
            t.contains("compilation") ||
            t.contains("megamix") ||
            t.contains("dj set")
    }

    /**
     * Parses the text after the first bullet in the uploader field as seconds: "Artist • 3:45"
     * gives 225 and "Artist • 1:02:03" gives 3723. Returns null with no bullet, no colon, a
     * non-numeric part or other part counts, so a playlist label such as "YouTube • 50+" gives
     * null.
     */
    private fun durationSeconds(item: YouTubeItem): Int? {
        val raw = item.uploaderName.substringAfter("•", "").trim()
        if (raw.isBlank() || !raw.contains(":")) return null
        val parts = raw.split(":")
        return when (parts.size) {
            2 -> (parts[0].toIntOrNull() ?: return null) * 60 + (parts[1].toIntOrNull() ?: return null)
            3 -> (parts[0].toIntOrNull() ?: return null) * 3600 +
                (parts[1].toIntOrNull() ?: return null) * 60 +
                (parts[2].toIntOrNull() ?: return null)
            else -> null
        }
    }

    /** 0=short, 1=medium, 2=long. */
    private fun songLengthBucket(item: YouTubeItem): Int {
        // Unknown duration: a mix-looking title is long (2), anything else medium (1). Known
        // duration: a mix title over 8 minutes is long; otherwise up to 6 minutes is short, over
        // 15 minutes long, and the rest medium. A 420 s mix is medium, a 600 s mix is long, a 600
        // s song without a mix hint is medium.
        val sec = durationSeconds(item)
        if (sec == null) return if (looksLikeLongMixTitle(item.title)) 2 else 1
        val longHint = looksLikeLongMixTitle(item.title)
        return when {
            longHint && sec > 480 -> 2
            sec <= 360 -> 0
            sec > 900 -> 2
            else -> 1
        }
    }

    /** Shuffles each length bucket, then interleaves short, long, short, medium. */
    internal fun balanceSongs(items: List<YouTubeItem>): List<YouTubeItem> {
        // Each item lands in exactly one bucket and comes out exactly once. Rounds take short,
        // long, short, medium, skipping any empty bucket, so 3 short, 1 long and 2 medium give S L
        // S M S M. Buckets are shuffled first, so order changes on every call.
        if (items.isEmpty()) return items
        val shortOnes = mutableListOf<YouTubeItem>()
        val mediumOnes = mutableListOf<YouTubeItem>()
        val longOnes = mutableListOf<YouTubeItem>()
        for (item in items) {
            when (songLengthBucket(item)) {
                0 -> shortOnes.add(item)
                1 -> mediumOnes.add(item)
                else -> longOnes.add(item)
            }
        }
        shortOnes.shuffle()
        mediumOnes.shuffle()
        longOnes.shuffle()
        val mixed = mutableListOf<YouTubeItem>()
        var shortIndex = 0
        var mediumIndex = 0
        var longIndex = 0
        // Each round takes at least one item while any bucket has some left, so the loop always
        // ends.
        while (shortIndex < shortOnes.size || mediumIndex < mediumOnes.size || longIndex < longOnes.size) {
            if (shortIndex < shortOnes.size) mixed.add(shortOnes[shortIndex++])
            if (longIndex < longOnes.size) mixed.add(longOnes[longIndex++])
            if (shortIndex < shortOnes.size) mixed.add(shortOnes[shortIndex++])
            if (mediumIndex < mediumOnes.size) mixed.add(mediumOnes[mediumIndex++])
        }
        return mixed
    }

    /**
     * ALL page 2+: songs and playlists are fetched per page and woven together.
     * Continuation tokens are used when available.
     */
    internal suspend fun loadAllMore(page: Int, cookies: String?): List<YouTubeItem> {
        // Uses the keys loadAllFeed saved tokens under. A continuation call passes a blank query
        // and saves the next token under the same key, so successive pages keep advancing.
        val songKey = "home:ALL:songs"
        val listKey = "home:ALL:lists"
        val songToken = searchContinuationTokens[songKey]
        val listToken = searchContinuationTokens[listKey]
        val bases = allGenrePlaylistBases()
        val (songs, lists) = coroutineScope {
            val songsJob = async {
                // Continuation results are merged with five strict page-based queries from
                // loadMoreSongQueries, then filtered to songs, deduplicated and balanced.
                val continued = if (!songToken.isNullOrBlank()) queryInnerTube("", cookies, null, songToken, songKey) else emptyList()
                balanceSongs((continued + loadMoreSongQueries(page, cookies)).filter { isSongItem(it) }.distinctBy { it.url })
            }
            val listsJob = async {
                val raw = if (!listToken.isNullOrBlank()) queryInnerTube("", cookies, null, listToken, listKey)
                else safeQuery(bases[page % bases.size], cookies, PLAYLIST_FILTER, listKey)
                raw.filter { it.isPlaylist }.distinctBy { playlistKey(it.url) }
            }
            songsJob.await() to listsJob.await()
        }
        return weaveFeed(songs, lists)
    }

    /** LISTS tab — playlists only; rotates on user refresh. */
    internal suspend fun loadLists(
        page: Int,
        cookies: String?,
        context: Context? = null,
        rotate: Boolean = false,
    ): List<YouTubeItem> {
        // Later pages continue the saved token directly. Page 1, or a later page with no token,
        // runs 3 to 5 rotated playlist searches in parallel; only the first saves a token, the
        // second adds a pagination suffix, and all results are kept only as playlists deduplicated
        // by list id.
        val key = "home:LISTS:main"
        val nextToken = if (page > 1) searchContinuationTokens[key] else null
        if (!nextToken.isNullOrBlank()) {
            // The continuation call is wrapped again so any exception it lets through becomes an
            // empty page.
            val raw = try {
                queryInnerTube("", cookies, null, nextToken, key)
            } catch (e: Exception) {
                emptyList()
            }
            return raw.filter { it.isPlaylist }.distinctBy { playlistKey(it.url) }
        }
        // Page 1 uses the stored or advanced seed; later pages without a token use page * 5, so
        // page 3 gives seed 15, ranking index 15 % 6 = 3 and bases starting at position 15 modulo
        // their count.
        val seed = if (page <= 1) refreshSeed(context, rotate) else page * 5
        val popular = playlistRankingVariants[seed % playlistRankingVariants.size]
        val bases = pickRotated(allGenrePlaylistBases(), seed, if (rotate) 5 else 3)
        val recent = if (rotate && page <= 1) recentShownUrls(context) else emptySet()
        val raw = coroutineScope {
            val jobs = bases.mapIndexed { i, q ->
                async {
                    when {
                        i == 0 -> safeQuery("$q $popular", cookies, PLAYLIST_FILTER, key)
                        i == 1 -> safeQuery("$q ${searchPaginationSuffixes[seed % searchPaginationSuffixes.size]}", cookies, PLAYLIST_FILTER)
                        else -> safeQuery(q, cookies, PLAYLIST_FILTER)
                    }
                }
            }
            // Deferreds are awaited in the order they were created, so results keep the base order
            // with the ranked query first.
            jobs.flatMap { it.await() }
        }
        val merged = raw.filter { it.isPlaylist }.distinctBy { playlistKey(it.url) }
        val out = preferUnseen(merged, recent)
        // Only a rotating first page updates the recently shown list.
        if (rotate && page <= 1 && out.isNotEmpty()) {
            rememberShownUrls(context, out)
        }
        return out
    }

    /**
     * Loads one genre tab: one song source and up to three playlist sources in parallel, songs
     * filtered by the genre keyword rules and balanced, at most 5 playlists woven in. Tokens are
     * saved per category, so each tab pages independently.
     */
    internal suspend fun loadGenre(
        category: HomeCategory,
        page: Int,
        cookies: String?,
        context: Context? = null,
        rotate: Boolean = false,
    ): List<YouTubeItem> {
        // ALL and LISTS have no genre query, so they fall back to a generic song query and a
        // playlist base built from it.
        val baseQuery = genreQueries[category] ?: "music official audio"
        val listBases = genrePlaylistQueries[category] ?: listOf("$baseQuery playlist")
        val songKey = "home:${category.name}:songs"
        val listKey = "home:${category.name}:lists"
        // Tokens are read only for later pages, so page 1 always starts a fresh search that
        // replaces the saved tokens.
        val songNextToken = if (page > 1) searchContinuationTokens[songKey] else null
        val listNextToken = if (page > 1) searchContinuationTokens[listKey] else null
        // Later pages use the page number itself as the seed, so paging is repeatable and
        // independent of refreshes.
        val seed = if (page <= 1) refreshSeed(context, rotate) else page
        val rank = songRankingVariants[seed % songRankingVariants.size]
        val popular = playlistRankingVariants[seed % playlistRankingVariants.size]
        // The main playlist query is one genre base chosen by seed plus a ranking modifier, for
        // example base 1 of 3 for seed 4 with ranking 4 % 6.
        val listQuery = "${listBases[seed % listBases.size]} $popular"

        val (songs, lists) = coroutineScope {
            // Recent URLs matter only on a rotating first page; every other load keeps the search
            // order.
            val recent = if (rotate && page <= 1) recentShownUrls(context) else emptySet()
            val songsJob = async {
                // Token present: continue it. Page 1: base query with ranking, saving a token.
                // Later page without a token: base query with a page suffix and no token saved, so
                // the following page also uses a suffix.
                val raw = if (!songNextToken.isNullOrBlank()) queryInnerTube("", cookies, null, songNextToken, songKey)
                else if (page <= 1) safeQuery("$baseQuery $rank", cookies, null, songKey)
                else safeQuery("$baseQuery ${searchPaginationSuffixes[page % searchPaginationSuffixes.size]}", cookies)
                // Unlike the ALL feed, songs here pass only the watch-URL check and matchesGenre,
                // not isSongItem, before unseen ones are moved to the front and the result is
                // balanced.
                balanceSongs(preferUnseen(raw.filter { it.url.contains("watch?v=") && matchesGenre(category, it) }, recent))
            }
            val listsJob = async {
                // The first playlist source continues or starts the search whose token is saved
                // under the list key.
                val first = if (!listNextToken.isNullOrBlank()) queryInnerTube("", cookies, null, listNextToken, listKey)
                else safeQuery(listQuery, cookies, PLAYLIST_FILTER, listKey)
                // The second and third genre bases run in parallel; on later pages each gets a
                // different suffix chosen by page + i.
                val extra = listBases.drop(1).take(2).mapIndexed { i, q ->
                    async { safeQuery(if (page <= 1) q else "$q ${searchPaginationSuffixes[(page + i) % searchPaginationSuffixes.size]}", cookies, PLAYLIST_FILTER) }
                }.awaitAll().flatten()
                // At most 5 playlists woven between the songs
                preferUnseen((first + extra).filter { it.isPlaylist }.distinctBy { playlistKey(it.url) }, recent).take(5)
            }
            songsJob.await() to listsJob.await()
        }

        // When weaving yields nothing, songs or else playlists are returned alone.
        val weaved = weaveFeed(songs, lists)
        val result = if (weaved.isNotEmpty()) weaved else if (songs.isNotEmpty()) songs else lists
        // Only a rotating first page updates the recently shown list.
        if (rotate && page <= 1 && result.isNotEmpty()) {
            rememberShownUrls(context, result)
        }
        return result
    }

    /**
     * The key is the text between "list=" and the next "&"; a URL without "list=" keys by its full
     * URL, so single videos never collapse together.
     */
    internal fun playlistKey(url: String): String =
        url.substringAfter("list=", "").substringBefore("&").ifBlank { url }

    /**
     * Runs of 5 to 8 songs, each followed by one playlist while any remain. The playlist count is
     * songs / 5, at least 2, at most the playlists available and at most 10; 23 songs and 7
     * playlists give 4. Playlists beyond that, or left after the songs run out, are dropped. With
     * no songs, up to 6 playlists are returned.
     */
    private fun weaveFeed(songs: List<YouTubeItem>, lists: List<YouTubeItem>): List<YouTubeItem> {
        if (lists.isEmpty()) return songs
        if (songs.isEmpty()) return lists.take(6)
        val s = songs.toMutableList()
        val maxLists = (songs.size / 5).coerceAtLeast(2).coerceAtMost(lists.size).coerceAtMost(10)
        val l = lists.take(maxLists).toMutableList()
        val result = mutableListOf<YouTubeItem>()
        // Run lengths are random on every call, so the same inputs weave differently each time.
        var gap = (5..8).random()
        while (s.isNotEmpty()) {
            // The last run may be shorter than gap; a playlist is still appended after it if one
            // is left.
            repeat(gap) { if (s.isNotEmpty()) result.add(s.removeAt(0)) }
            if (l.isNotEmpty()) result.add(l.removeAt(0))
            gap = (5..8).random()
        }
        return result
    }

    // Stricter query wrapper for pagination to keep Shorts fully forbidden even on deep feeds
    internal suspend fun loadMoreSongQueries(page: Int, cookies: String?): List<YouTubeItem> = coroutineScope {
        // Five parallel strict searches chosen from the page number alone, none saving a token.
        // Page 2 uses diverse queries 2 and 3, suffix 2 % 16 and duration-variety query 2 % 7.
        // Strict mode drops rows without a clock duration, and results are deduplicated by URL.
        val qIndex = page % diverseFeedQueries.size
        val secondaryQIndex = (qIndex + 1) % diverseFeedQueries.size
        val suffix = searchPaginationSuffixes[page % searchPaginationSuffixes.size]

        val jobs = listOf(
            async { queryInnerTube(diverseFeedQueries[qIndex], cookies, null, null, null, strictMusicFilter = true) },
            async { queryInnerTube("${diverseFeedQueries[qIndex]} $suffix", cookies, null, null, null, strictMusicFilter = true) },
            async { queryInnerTube("${diverseFeedQueries[secondaryQIndex]} $suffix", cookies, null, null, null, strictMusicFilter = true) },
            async { queryInnerTube(durationVarietyQueries[page % durationVarietyQueries.size], cookies, null, null, null, strictMusicFilter = true) },
            async { queryInnerTube("most viewed hits $suffix", cookies, null, null, null, strictMusicFilter = true) },
        )
        // Awaited in list order, so earlier queries' rows come first before deduplication.
        jobs.map { it.await() }.flatten().distinctBy { it.url }
    }

    /** Home page, first page. */
    suspend fun getTrendingMusic(context: Context? = null): List<YouTubeItem> =
        loadHomeCategory(HomeCategory.ALL, 1, context)

    /**
     * Page 1 rebuilds the first ALL page without advancing the seed; later pages go to
     * loadAllMore.
     */
    suspend fun loadMoreHomeMusic(page: Int, context: Context? = null): List<YouTubeItem> =
        loadHomeCategory(HomeCategory.ALL, page, context)

    /**
     * With more=true and no saved token the search is treated as finished and returns an empty
     * list. The query is still sent along with the token. Playlists and Shorts-style titles are
     * dropped.
     */
    suspend fun searchMovies(query: String, hl: String, gl: String, more: Boolean = false): List<YouTubeItem> = withContext(Dispatchers.IO) {
        val key = "movies:$query"
        val token = if (more) searchContinuationTokens[key] else null
        if (more && token.isNullOrBlank()) return@withContext emptyList()
        queryInnerTube(query, null, null, token, key, false, hl, gl)
            .filter { !it.isPlaylist && !looksLikeShortsTitle(it.title) }
            .distinctBy { it.url }
    }

    /** Public YouTube playlists for a query. */
    suspend fun searchPlaylists(query: String, hl: String, gl: String): List<YouTubeItem> = withContext(Dispatchers.IO) {
        // Single playlist-filtered search with no token saved, so there is no next page; only
        // playlist rows are kept.
        queryInnerTube(query, null, PLAYLIST_FILTER, null, null, false, hl, gl)
            .filter { it.isPlaylist }
            .distinctBy { it.url }
    }

    /** Series search: public YouTube videos (not Shorts). */
    suspend fun searchSeries(query: String, hl: String, gl: String, more: Boolean = false): List<YouTubeItem> = withContext(Dispatchers.IO) {
        // Same flow as searchMovies but under its own "series:" key, so both searches page
        // independently for the same text.
        val key = "series:$query"
        val token = if (more) searchContinuationTokens[key] else null
        if (more && token.isNullOrBlank()) return@withContext emptyList()
        queryInnerTube(query, null, null, token, key, false, hl, gl)
            .filter { !it.isPlaylist && !looksLikeShortsTitle(it.title) }
            .distinctBy { it.url }
    }

    /**
     * Builds a grouping key from a title: lowercased, with the listed words such as full,
     * complete, playlist and episodes replaced by spaces, trimmed and cut to 48 characters.
     */
    private fun seriesShowKey(title: String): String =
        title.lowercase(Locale.ROOT)
            .replace(Regex(""), " ")
            .replace(Regex("(?i)\\b(full|complete|playlist|episodes|სრული)\\b"), " ")
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .trim()
            .take(48)

    /** Generic song search. */
    suspend fun searchMusic(query: String, context: Context? = null): List<YouTubeItem> = withContext(Dispatchers.IO) {
        // Runs two queries in parallel: the plain query, which saves its token under the same key
        // searchMusicPage reads, and the query with pagination suffix 6.
        val cookies = getSavedCookies(context)
        val allRaw = coroutineScope {
            (0..1).map { page ->
                val extra = if (page > 0) searchPaginationSuffixes[(page + 5) % searchPaginationSuffixes.size] else "official audio"
                val q = if (page > 0) "$query $extra" else query
                async { safeQuery(query = q, cookies = cookies, tokenKeyForSave = if (page == 0) "search:$query:songs" else null) }
            }.awaitAll().flatten()
        }
        // Broad filter: a row passes if it is a song under isSongItem with long mixes allowed, or
        // any watch URL without a Shorts-style title, or a title with an hour-mix hint; results
        // are deduplicated by URL.
        allRaw.filter {
            isSongItem(it, allowLongMix = true) ||
                it.url.contains("watch?v=") && !looksLikeShortsTitle(it.title) ||
                hasHourMixHint(it.title)
        }.distinctBy { it.url }
    }

    /** Paged song search with album rows woven in from page 1 on. */
    suspend fun searchMusicPage(query: String, page: Int, context: Context? = null): List<YouTubeItem> =
        withContext(Dispatchers.IO) {
            // Page 0 starts fresh song and album searches that save tokens. Later pages continue
            // the saved tokens, or without one fall back to suffix and "full album" searches.
            // Songs are filtered, up to 8 albums are deduplicated by list id, and albums are
            // interleaved only from page 1 on.
            val cookies = getSavedCookies(context)
            val songKey = "search:$query:songs"
            val listKey = "search:$query:lists"
            val songNext = searchContinuationTokens[songKey]
            val listNext = searchContinuationTokens[listKey]
            val songRaw = when {
                // Page 0 always starts a fresh search and overwrites the saved song token.
                page <= 0 -> safeQuery(query, cookies, null, songKey)
                !songNext.isNullOrBlank() -> queryInnerTube("", cookies, null, songNext, songKey)
                else -> {
                    val suffix = searchPaginationSuffixes[page % searchPaginationSuffixes.size]
                    safeQuery("$query $suffix", cookies)
                }
            }
            val albumRaw = when {
                page <= 0 -> {
                    // When the filtered playlist search returns nothing, a "full album" variant of
                    // the query is tried instead.
                    val filtered = safeQuery(query, cookies, PLAYLIST_FILTER, listKey)
                    if (filtered.isNotEmpty()) filtered else safeQuery("$query full album", cookies, PLAYLIST_FILTER)
                }
                !listNext.isNullOrBlank() -> queryInnerTube("", cookies, null, listNext, listKey)
                else -> safeQuery("$query full album", cookies, PLAYLIST_FILTER)
            }
            // Keeps watch URLs that are not playlists or Shorts-style titles and run at least 45
            // s; rows with unknown duration pass.
            val songs = songRaw.filter {
                it.url.contains("watch?v=") &&
                    !it.isPlaylist &&
                    !looksLikeShortsTitle(it.title) &&
                    ((durationSeconds(it) ?: 0) >= 45 || durationSeconds(it) == null)
            }
            val albums = albumRaw
                .filter { it.isPlaylist }
                .distinctBy { it.url.substringAfter("list=").substringBefore("&") }
                .map { it.copy(isPlaylist = true) }
                .take(8)
            // On page 0 no albums are added, so the first page is songs only even though albums
            // were fetched.
            val interleaved = mutableListOf<YouTubeItem>()
            var ai = 0
            songs.forEachIndexed { pos, song ->
                interleaved.add(song)
                // One album after every fifth song: with 12 songs and 3 albums the albums follow
                // songs 5 and 10.
                if (page > 0 && (pos + 1) % 5 == 0 && ai < albums.size) {
                    interleaved.add(albums[ai++])
                }
            }
            // Albums not placed between songs are appended at the end, so the example above ends
            // with the third album, 15 rows in all.
            while (page > 0 && ai < albums.size && interleaved.size < songs.size + albums.size) {
                interleaved.add(albums[ai++])
            }
            // A final URL dedupe catches songs that also appear in the album rows.
            interleaved.distinctBy { it.url }
        }

    suspend fun getMixPlaylists(query: String, context: Context? = null): List<YouTubeItem> = withContext(Dispatchers.IO) {
        // seen holds playlist keys already returned, so only the first row per list id survives.
        val cookies = getSavedCookies(context)
        val seen = mutableSetOf<String>()
        coroutineScope {
            listOf("$query mix", "$query playlist", "${query.take(30)}")
                .take(1)
                .map { q -> async { safeQuery(q, cookies, PLAYLIST_FILTER) } }
        }.awaitAll().flatten()
            .filter { item ->
                // A bare watch?v= URL is not a playlist
                item.url.contains("/playlist?list=") ||
                item.url.contains("?list=") && !item.url.contains("watch?v=") ||
                item.url.contains("list=RD") || item.url.contains("list=")
            }
            .mapNotNull { item ->
                val listId = item.url.substringAfter("list=").substringBefore("&").takeIf { it.isNotBlank() }
                // The list id is the key when present; a row without one falls back to its full
                // URL.
                val key = listId ?: item.url
                if (key.isBlank() || !seen.add(key)) return@mapNotNull null
                ensurePlaylistThumb(item.copy(isPlaylist = true))
            }
            .take(20)
    }

    /**
     * Returns nothing without a saved session; otherwise reads the playlist with id "LL" through
     * getPlaylistTracks, capped at 200 rows.
     */
    suspend fun getLikedVideos(context: Context?): List<YouTubeItem> = withContext(Dispatchers.IO) {
        if (getSavedCookies(context) == null) return@withContext emptyList()
        getPlaylistTracks("LL").take(200)
    }

    /**
     * Posts a browse request for the signed-in user's playlist page with the saved Cookie header.
     * The response tree goes through extractItemsFromInnerTube, and only playlist rows other than
     * the "LL" list are returned. Cancellation is rethrown; other errors are logged and give an
     * empty list.
     */
    suspend fun getUserPlaylists(context: Context?): List<YouTubeItem> = withContext(Dispatchers.IO) {
        val cookies = getSavedCookies(context) ?: return@withContext emptyList()
        val results = mutableListOf<YouTubeItem>()
        try {
            val body = JSONObject().apply {
                put("context", JSONObject().put("client", JSONObject().put("clientName", "").put("clientVersion", CLIENT_VERSION)))
                put("browseId", "FEplaylist_aggregation")
            }.toString().toRequestBody("application/json".toMediaTypeOrNull())
            val request = Request.Builder()
                .url("https://www.youtube.com/youtubei/v1/browse?prettyPrint=false")
                .addHeader("Content-Type", "application/json")
                .addHeader("Origin", "https://www.youtube.com")
                .addHeader("Cookie", cookies)
                .post(body)
                .build()
            val response = executeCall(request)
            if (response.isSuccessful) {
                // An empty or malformed body makes JSONObject throw, which the catch below logs.
                extractItemsFromInnerTube(JSONObject(response.body?.string() ?: ""), results)
            } else response.close()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "getUserPlaylists error: ${e.message}")
        }
        results.filter { it.isPlaylist }.filterNot { it.url.contains("list=LL") }
    }

    /**
     * Forgets the cached stream info for one URL, so the next failing getAudioStreams call has no
     * fallback.
     */
    fun invalidateStreamCache(videoUrl: String) { streamCache.remove(videoUrl) }

    /**
     * Always fetches anew and never writes the cache. On failure it removes the cached entry and
     * returns its StreamInfo, or null when nothing was cached.
     */
    suspend fun getFreshStreamInfo(videoUrl: String): StreamInfo? = withContext(Dispatchers.IO) {
        ensureNewPipeInit()
        try { StreamInfo.getInfo(ServiceList.YouTube, videoUrl) } catch (e: Exception) { streamCache.remove(videoUrl)?.second }
    }

    /**
     * Uncached lookup; any failure yields an empty list.
     */
    suspend fun getAllVideoStreams(videoUrl: String): List<VideoStream> = withContext(Dispatchers.IO) {
        ensureNewPipeInit()
        try {
            val info = StreamInfo.getInfo(ServiceList.YouTube, videoUrl)
            info.videoStreams
        } catch (e: Exception) { emptyList() }
    }

    /**
     * A successful lookup stores the full StreamInfo with the current time. A failed lookup falls
     * back to the cached audio streams for that URL, whatever their age, or an empty list.
     */
    suspend fun getAudioStreams(videoUrl: String): List<org.schabi.newpipe.extractor.stream.AudioStream> = withContext(Dispatchers.IO) {
        ensureNewPipeInit()
        try {
            val info = StreamInfo.getInfo(ServiceList.YouTube, videoUrl)
            val res = info.audioStreams
            streamCache.put(videoUrl, Pair(System.currentTimeMillis(), info))
            res
        } catch (e: Exception) {
            val cached = streamCache.get(videoUrl)?.second
            cached?.audioStreams ?: emptyList()
        }
    }

    /**
     * Picks the audio stream with the highest average bitrate. If there is none or its URL is
     * empty, a fresh lookup returns the URL of the tallest video stream instead; any failure
     * yields null.
     */
    suspend fun getAudioStreamUrl(videoUrl: String): String? = withContext(Dispatchers.IO) {
        try {
            val audioStreams = getAudioStreams(videoUrl)
            val audioUrl = audioStreams.maxByOrNull { it.averageBitrate }?.content
            if (!audioUrl.isNullOrEmpty()) return@withContext audioUrl
            try {
                val info = StreamInfo.getInfo(ServiceList.YouTube, videoUrl)
                info.videoStreams.maxByOrNull { it.height }?.content
            } catch (e: Exception) { null }
        } catch (e: Exception) { null }
    }

    /**
     * The first stream whose format name is M4A, in the order NewPipe returns them; null when none
     * matches or the lookup fails.
     */
    suspend fun getM4aAudioUrl(videoUrl: String): String? = withContext(Dispatchers.IO) {
        try { getAudioStreams(videoUrl).firstOrNull { it.format?.name == "M4A" }?.content } catch (e: Exception) { null }
    }

    /**
     * Matches OPUS by format name or by the codec string, whichever is present; null when none
     * matches.
     */
    suspend fun getOpusAudioUrl(videoUrl: String): String? = withContext(Dispatchers.IO) {
        try { getAudioStreams(videoUrl).firstOrNull { it.format?.name == "OPUS" || it.codec == "opus" }?.content } catch (e: Exception) { null }
    }

    /**
     * Same as getAllVideoStreams: an uncached lookup that returns an empty list on failure.
     */
    suspend fun getVideoStreams(videoUrl: String): List<VideoStream> = getAllVideoStreams(videoUrl)
}
