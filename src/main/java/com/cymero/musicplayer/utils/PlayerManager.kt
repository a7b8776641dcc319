/*
 * Keeps one process-wide ExoPlayer, its disk cache and a track queue, and plays streamed or
 * downloaded tracks through them. Callers start a queue with playItemFromPlaylist (or setPlaylist)
 * and move through it with playNext, playPrevious and automatic skips. Every local start funnels
 * into playAudio, which builds a MediaItem with metadata, while background jobs resolve stream
 * URLs and preload the next track's URL, cache prefix and artwork. Player listeners feed back into
 * the object: transitions reset per-track flags, buffering arms a watchdog, and errors climb a
 * recovery ladder that ends in skipping ahead. State lives in plain fields shared with coroutines,
 * most of which switch to the main dispatcher before touching the player; initPlayer must run
 * first, and most public entry points call it themselves.
 */
package com.cymero.musicplayer.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.bumptech.glide.Glide
import com.google.common.util.concurrent.MoreExecutors
import com.cymero.musicplayer.PlaybackService
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.network.YouTubeRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * As an object, one player, one cache and one queue serve the whole process; the fields are plain
 * vars without synchronization, and the IO coroutines below hop to Dispatchers.Main before calling
 * playAudio or storing preload results.
 */
@OptIn(UnstableApi::class)
object PlayerManager {
    /**
     * One preference file holds the shuffle and repeat flags and the taste keyword list, a JSON
     * array of at most 12 strings, newest first.
     */
    private const val PREF_NAME = "player_prefs"
    private const val KEY_SHUFFLE = "shuffle_state"
    private const val KEY_REPEAT = "repeat_state"
    private const val KEY_TASTE_KEYWORDS = "smart_taste_keywords"

    /**
     * Created once by initPlayer and never released here; every playback call works on it
     * directly, and wrappedPlayer and mediaController are built on top of it.
     */
    internal var baseExoPlayer: ExoPlayer? = null
    private var wrappedPlayer: Player? = null
    private var mediaController: MediaController? = null
    private var simpleCache: SimpleCache? = null
    internal var appContext: Context? = null

    /**
     * currentPlaylist is the order being played, shuffled or not; originalPlaylist keeps the
     * unshuffled order so shuffle can be turned off. currentIndex always indexes currentPlaylist,
     * never originalPlaylist.
     */
    internal var currentPlaylist: List<YouTubeItem> = emptyList()
    private var originalPlaylist: List<YouTubeItem> = emptyList()
    private var currentIndex = 0
    private var isShuffleActive = false
    internal var isRepeatActive = false
    internal var isFetchingStream = false
    internal var onTrackChangeListener: ((YouTubeItem) -> Unit)? = null
    internal var onPlaybackStateChangeListener: ((Boolean, Int) -> Unit)? = null
    private var fetchTrackJob: Job? = null
    private var artworkJob: Job? = null
    
    /**
     * Output of preloadNextTrack: a ready URL and optional JPEG artwork for the entry at
     * preloadedIndex in currentPlaylist, where -1 means nothing is preloaded. playResolvedTrack
     * consumes them only when that index equals currentIndex.
     */
    internal var preloadedAudioUrl: String? = null
    internal var preloadedArtworkBytes: ByteArray? = null
    internal var preloadedIndex = -1
    private var preloadJob: Job? = null
    /**
     * Counts recovery attempts for the current track, shared by onPlayerError and
     * attemptSmartSelfHealing; it returns to 0 on a new queue, on a video switch, or once three
     * attempts have been used.
     */
    internal var recoveryAttemptCount = 0
    internal var historyTrackingJob: Job? = null
    internal var bufferingWatchdogJob: Job? = null

    /**
     * Set once the current track has been written to history; cleared on every media item
     * transition and every playAudio, so each track is recorded at most once per start.
     */
    internal var isCurrentTrackHistoryRecorded = false

    /**
     * content: URIs are accepted unchecked because they cannot be opened as a File; a file: URI is
     * reduced to its path and a raw path is used as is. The file must exist and be non-empty, so a
     * zero-byte leftover is rejected.
     */
    private fun localFileReady(url: String): Boolean {
        if (url.startsWith("content:")) return true
        val path = if (url.startsWith("file:")) Uri.parse(url).path else url
        if (path.isNullOrBlank()) return false
        val f = File(path)
        return f.exists() && f.length() > 0L
    }

    /** True for local file paths and file/content URIs. */
    fun isLocalUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return url.startsWith("file:") ||
            url.startsWith("/") ||
            url.startsWith("content:") ||
            url.contains("/storage/emulated/") ||
            url.contains("/CymeRo/")
    }

    /**
     * When a downloaded copy exists in the library, prefer it over streaming
     * (offline / zero-data playback).
     */
    fun findExistingLocalUrlIfDownloaded(item: YouTubeItem?): String? {
        if (item == null) return null
        // An item whose own URL is local is returned unchanged, without the readiness check
        // applied to downloaded matches.
        if (isLocalUrl(item.url)) return item.url
        val ctx = appContext ?: return null
        return try {
            // A download matches on an identical URL or, failing that, on a case-insensitive
            // title; only the first match is considered, and it is returned only if it is local
            // and ready on disk.
            val downloaded = DownloadStorageManager.getDownloadedTracks(ctx)
            downloaded.firstOrNull { dl ->
                (!dl.url.isNullOrBlank() && dl.url == item.url) ||
                    (!dl.title.isNullOrBlank() && dl.title.equals(item.title, ignoreCase = true))
            }?.url?.takeIf { isLocalUrl(it) && localFileReady(it) }
        } catch (_: Exception) {
            // Any failure reading the download list counts as not downloaded, so callers go on to
            // stream.
            null
        }
    }

    /** Normalize raw filesystem paths and file: URIs before [MediaItem.Builder.setUri]. */
    internal fun resolveMediaUri(url: String): Uri {
        return try {
            when {
                url.startsWith("/") -> Uri.fromFile(File(url))
                url.startsWith("file:") -> {
                    val path = Uri.parse(url).path
                    if (path.isNullOrBlank()) Uri.parse(url)
                    else {
                        val file = File(path)
                        // A file: URI whose file is missing is passed through as parsed, so the
                        // failure surfaces later through the player's error listener rather than
                        // here.
                        if (file.exists()) Uri.fromFile(file) else Uri.parse(url)
                    }
                }
                else -> Uri.parse(url)
            }
        } catch (_: Exception) {
            // Parsing failures fall back to the plain parse, so this method itself never throws
            // for a non-null string.
            Uri.parse(url)
        }
    }

    // Sound effects, attached to the player's audio session.
    private var lastAudioSessionId: Int = 0

    internal fun attachSoundEffects(audioSessionId: Int) {
        // Ids of 0 or below are ignored; the id is remembered before the context check, so
        // applyCurrentSound can reuse it even if attaching fails here.
        if (audioSessionId <= 0) return
        lastAudioSessionId = audioSessionId
        val ctx = appContext ?: return
        SoundManager.attach(ctx, audioSessionId)
    }

    /** Re-apply the saved sound profile to the current audio session. */
    fun applyCurrentSound() {
        // Prefers the id remembered by attachSoundEffects and falls back to the player's own
        // session id; with neither, or without a context, nothing is applied.
        val sessionId = lastAudioSessionId.takeIf { it > 0 } ?: baseExoPlayer?.audioSessionId ?: return
        val ctx = appContext ?: return
        SoundManager.attach(ctx, sessionId)
    }

    /** True on a slow non-Wi-Fi connection, or when no network is available. */
    fun isLowBandwidthNetwork(context: Context? = appContext): Boolean {
        // Without a context the network counts as fast; a missing active network or missing
        // capabilities count as low bandwidth.
        if (context == null) return false
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val active = cm.activeNetwork ?: return true
            val caps = cm.getNetworkCapabilities(active) ?: return true
            // Slow means a reported downstream of 1 to 2200 kbps, so a reading of 0 never counts
            // as slow. Example: 1500 kbps on cellular returns true, the same speed on Wi-Fi
            // returns false because Wi-Fi is not treated as metered.
            val slow = caps.linkDownstreamBandwidthKbps in 1..2200
            val metered = !caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)
            slow && metered
        } catch (_: Exception) {
            false
        }
    }

    private fun recordSmartTaste(item: YouTubeItem) {
        val ctx = appContext ?: return
        // Derives one taste keyword per track, preferring the uploader: text after the bullet and
        // two fixed labels are removed, so an uploader of "Artist Name • Topic" yields "Artist
        // Name".
        val uploaderCandidate = item.uploaderName
            ?.substringBefore("•")
            ?.replace("YouTube Music", "")
            ?.replace("CymeRo", "")
            ?.trim()
            .orEmpty()
        // The uploader is used only if it is 3 to 35 characters long and lacks a fixed marker
        // string; otherwise the first two words of the title are used.
        val candidate = if (uploaderCandidate.length in 3..35 && !uploaderCandidate.contains("პლეილისტი")) {
            uploaderCandidate
        } else {
            // Title fallback example: "Hello, World! (Live)" has its punctuation turned into
            // spaces, is split on whitespace and keeps two words, giving "Hello World".
            item.title
                .replace(Regex("[^\\p{L}\\p{N}\\s]"), " ")
                .trim()
                .split(Regex("\\s+"))
                .take(2)
                .joinToString(" ")
        }
        // Candidates under 3 characters, such as a two-letter title word, are not stored.
        if (candidate.length < 3) return
        try {
            val prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val arr = JSONArray(prefs.getString(KEY_TASTE_KEYWORDS, "[]") ?: "[]")
            val next = mutableListOf<String>()
            // Rebuilds the list without blanks and without any case-insensitive copy of the
            // candidate, so a repeated keyword moves to the front instead of appearing twice.
            for (i in 0 until arr.length()) {
                val existing = arr.optString(i)
                if (!existing.isNullOrBlank() && !existing.equals(candidate, ignoreCase = true)) {
                    next.add(existing)
                }
            }
            // Example: stored ["Rock","Jazz"] and candidate "jazz" give ["jazz","Rock"]; only the
            // 12 newest survive the take below.
            next.add(0, candidate)
            val newArr = JSONArray()
            next.take(12).forEach { newArr.put(it) }
            prefs.edit().putString(KEY_TASTE_KEYWORDS, newArr.toString()).apply()
        } catch (_: Exception) {
        }
    }

    /**
     * Reads back the list written by recordSmartTaste, newest first, skipping blanks; unparsable
     * JSON yields an empty list because the constructor throws before any entry is read.
     */
    fun getSmartTasteKeywords(context: Context?): List<String> {
        val ctx = context ?: appContext ?: return emptyList()
        val results = mutableListOf<String>()
        return try {
            val prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val arr = JSONArray(prefs.getString(KEY_TASTE_KEYWORDS, "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                val v = arr.optString(i)
                if (!v.isNullOrBlank()) results.add(v)
            }
            results
        } catch (_: Exception) {
            results
        }
    }

    @OptIn(UnstableApi::class)
    fun initPlayer(context: Context) {
        // Only the first call captures the application context and loads the saved shuffle and
        // repeat flags; later calls, whatever context they pass, keep the first one.
        if (appContext == null) {
            appContext = context.applicationContext
            val prefs = appContext!!.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            isShuffleActive = prefs.getBoolean(KEY_SHUFFLE, false)
            isRepeatActive = prefs.getBoolean(KEY_REPEAT, false)
        }
        // The cache is created at most once, with 450 MiB (471,859,200 bytes) and
        // least-recently-used eviction; if creation throws, simpleCache stays null and the player
        // streams without a disk cache.
        if (simpleCache == null) {
            try {
                val cacheDir = File(appContext!!.cacheDir, "audio_cache")
                val evictor = LeastRecentlyUsedCacheEvictor(450L * 1024L * 1024L)
                val dbProvider = StandaloneDatabaseProvider(appContext!!)
                simpleCache = SimpleCache(cacheDir, evictor, dbProvider)
            } catch (e: Exception) { Log.e("PlayerManager", "Cache init error: ${e.message}") }
        }
        // If building throws before the player is assigned, baseExoPlayer stays null and the next
        // entry point that calls initPlayer tries again.
        if (baseExoPlayer == null) {
            try {
                // Buffers at least 30 s and at most 95 s ahead, starts after 600 ms of media and
                // restarts after a rebuffer at 1500 ms; time thresholds win over byte limits, and
                // 20 s behind the playhead are kept, from a keyframe, for fast back-seeks.
                val loadControl = DefaultLoadControl.Builder()
                    .setBufferDurationsMs(30000, 95000, 600, 1500)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .setBackBuffer(20000, true)
                    .build()
                val trackSelector = DefaultTrackSelector(appContext!!, AdaptiveTrackSelection.Factory())
                val httpFactory: DataSource.Factory = PlaybackHttp.dataSourceFactory()
                // Network reads go through the disk cache when it exists, with cached spans read
                // by FileDataSource; FLAG_IGNORE_CACHE_ON_ERROR makes a request bypass the cache
                // after a cache error instead of failing playback.
                val dataSourceFactory: DataSource.Factory = if (simpleCache != null) {
                    CacheDataSource.Factory()
                        .setCache(simpleCache!!)
                        .setUpstreamDataSourceFactory(httpFactory)
                        .setCacheReadDataSourceFactory(FileDataSource.Factory())
                        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                } else {
                    httpFactory
                }
                // DefaultDataSource sends file: and content: URIs to local readers and http(s) to
                // the cache chain, so downloaded and streamed tracks share one player.
                val defaultFactory = DefaultDataSource.Factory(appContext!!, dataSourceFactory)
                val mediaSourceFactory: MediaSource.Factory = DefaultMediaSourceFactory(defaultFactory)
                val audioAttributes = AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build()
                // Passing false for focus handling keeps the player from managing audio focus
                // itself, which is instead wired through PlaybackFocus.bind below; noisy handling
                // pauses when the audio output becomes noisy, such as headphones being unplugged.
                baseExoPlayer = ExoPlayer.Builder(appContext!!)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .setLoadControl(loadControl)
                    .setTrackSelector(trackSelector)
                    .setAudioAttributes(audioAttributes, false)
                    .setHandleAudioBecomingNoisy(true)
                    .build()
                // Always full volume.
                baseExoPlayer!!.volume = 1.0f
                // Both listeners receive every event; the anonymous one below resets per-track
                // state, keeps playback going across transitions and drives recovery.
                baseExoPlayer!!.addListener(PlaybackListener(baseExoPlayer!!))
                baseExoPlayer!!.addListener(object : Player.Listener {
                    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                        // Any transition clears the history flag; a non-null item additionally
                        // forces playback on, drops the loading state and failure count, then arms
                        // history tracking and preloads the track after it.
                        isCurrentTrackHistoryRecorded = false
                        if (mediaItem != null) {
                            isFetchingStream = false
                            baseExoPlayer?.playWhenReady = true
                            baseExoPlayer?.play()
                            consecutiveLoadFailures = 0
                            notifyStateChanged()
                            
                            startHistoryTracking()

                            preloadNextTrack()
                        }
                    }

                    override fun onPlaybackStateChanged(playbackState: Int) {
                        notifyStateChanged()
                        // Reaching READY ends any URL fetch or video-switch lock, cancels the
                        // 4-second unlock timer and clears the failure count.
                        if (playbackState == Player.STATE_READY) {
                            isFetchingStream = false
                            videoSwitchInProgress = false
                            videoSwitchUnlockJob?.cancel()
                            consecutiveLoadFailures = 0
                            startHistoryTracking()
                        }
                        // Each entry into BUFFERING restarts the 9-second watchdog and any other
                        // state cancels it, so only an unbroken stall triggers self-healing.
                        if (playbackState == Player.STATE_BUFFERING) startBufferingWatchdog()
                        else bufferingWatchdogJob?.cancel()
                    }

                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        notifyStateChanged()
                        if (isPlaying) startHistoryTracking()
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        Log.e("PlayerManager", "ExoPlayer error: ${error.message}")
                        isFetchingStream = false
                        // While switching to video, player errors are ignored apart from the log
                        // line and clearing the fetching flag.
                        if (videoSwitchInProgress) return
                        // Network/file errors: use a local copy or re-resolve the stream.
                        // Otherwise re-prepare from the last position, then hand off to
                        // self-healing (re-resolve the URL / local copy / skip to next).
                        when (error.errorCode) {
                            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
                            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
                            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> {
                                val t = getCurrentItem()
                                // Past three attempts, self-healing moves the queue on.
                                if (recoveryAttemptCount >= 3 || t != null && findExistingLocalUrlIfDownloaded(t) != null) {
                                    attemptSmartSelfHealing()
                                    return
                                }
                                recoveryAttemptCount++
                                recoverCurrentAsAudio()
                                return
                            }
                        }
                        // For any other error the source is prepared again at the last position,
                        // and self-healing still runs afterwards and may replace it.
                        try {
                            val resumePos = baseExoPlayer?.currentPosition ?: 0L
                            baseExoPlayer?.prepare()
                            baseExoPlayer?.seekTo(resumePos)
                            baseExoPlayer?.play()
                        } catch (_: Exception) {}
                        attemptSmartSelfHealing()
                    }
                })
                // Pause on focus loss and report whether playback was active; resume on regain.
                PlaybackFocus.bind(
                    {
                        val player = baseExoPlayer
                        // playWhenReady counts as active too, so a track that is still buffering
                        // is paused on focus loss and reported as interrupted.
                        val active = player?.isPlaying == true || player?.playWhenReady == true
                        if (active) player?.pause()
                        active
                    },
                    { baseExoPlayer?.play() }
                )
                // A ForwardingPlayer with no overrides delegates every call to baseExoPlayer;
                // getExoPlayer hands out this wrapper rather than the raw player.
                wrappedPlayer = object : ForwardingPlayer(baseExoPlayer!!) {}
                // Connects a MediaController to PlaybackService's session asynchronously; the
                // listener runs on whichever thread completes the future, and a failed connection
                // leaves mediaController null after printing the stack trace.
                val sessionToken = SessionToken(appContext!!, ComponentName(appContext!!, PlaybackService::class.java))
                val future = MediaController.Builder(appContext!!, sessionToken).buildAsync()
                future.addListener({ try { mediaController = future.get() } catch (e: Exception) { e.printStackTrace() } }, MoreExecutors.directExecutor())
            } catch (e: Exception) { Log.e("PlayerManager", "ExoPlayer init error: ${e.message}") }
        }
    }

    /**
     * Stopping and clearing items leaves the player IDLE with no media, so the next setMediaItem
     * starts from scratch and togglePlayPause treats the player as empty.
     */
    fun resetPositionForNewTrack() {
        baseExoPlayer?.apply {
            playWhenReady = false
            stop()
            clearMediaItems()
        }
    }

    internal fun notifyStateChanged() {
        val isPlaying = baseExoPlayer?.isPlaying == true
        // While a stream URL is being fetched the player may still be idle, so BUFFERING is
        // reported instead, letting listeners show loading before any media item exists.
        val playbackState = if (isFetchingStream) Player.STATE_BUFFERING else (baseExoPlayer?.playbackState ?: Player.STATE_IDLE)
        onPlaybackStateChangeListener?.invoke(isPlaying, playbackState)
    }

    internal fun startBufferingWatchdog() {
        bufferingWatchdogJob?.cancel()
        bufferingWatchdogJob = CoroutineScope(Dispatchers.Main).launch {
            delay(9000) // If stuck buffering for more than 9 seconds, recover
            // The state is checked again after the delay; video playback or a video switch in
            // progress suppresses recovery.
            if (baseExoPlayer?.playbackState == Player.STATE_BUFFERING && !videoSwitchInProgress && !videoPlaybackActive) {
                Log.e("PlayerManager", "Buffering watchdog detected stall! Triggering self-healing.")
                attemptSmartSelfHealing()
            }
        }
    }

    /**
     * Recovery ladder for the current track: after three counted attempts skip ahead, else play a
     * downloaded copy, else re-resolve the stream URL; the first two rungs seek back to the saved
     * position.
     */
    internal fun attemptSmartSelfHealing() {
        if (videoSwitchInProgress || videoPlaybackActive) return
        val item = getCurrentItem() ?: return
        // Position is captured before any reload because playAudio restarts the new source at 0.
        val currentPos = getCurrentPosition().coerceAtLeast(0L)
        
        // With a single-track queue the count is reset but playback is left as is instead of
        // restarting the same track.
        if (recoveryAttemptCount >= 3) {
            recoveryAttemptCount = 0
            if (currentPlaylist.size > 1) playNextAutomatic()
            return
        }
        recoveryAttemptCount++
        
        val localUrl = findExistingLocalUrlIfDownloaded(item)
        // Downloaded copy: the fallback listener fires and the local file is played from the saved
        // position, with no network involved.
        if (localUrl != null) {
            val ctx = appContext ?: return
            onVideoFallbackToAudioListener?.invoke()
            playAudio(ctx, localUrl)
            if (currentPos > 0) baseExoPlayer?.seekTo(currentPos)
            return
        }
        
        fetchTrackJob?.cancel()
        // Re-resolves with 2 attempts, waiting 300 ms between them; if both fail, the queue moves
        // on, or for a single track only the state is reported.
        fetchTrackJob = CoroutineScope(Dispatchers.IO).launch {
            val streamUrl = fetchStreamUrlWithRetry(item.url, maxAttempts = 2)
            withContext(Dispatchers.Main) {
                if (streamUrl != null) {
                    playAudio(appContext ?: return@withContext, streamUrl)
                    if (currentPos > 0) baseExoPlayer?.seekTo(currentPos)
                } else {
                    onVideoFallbackToAudioListener?.invoke()
                    if (currentPlaylist.size > 1) {
                        playNextAutomatic()
                    } else {
                        notifyStateChanged()
                    }
                }
            }
        }
    }

    suspend fun fetchStreamUrlWithRetry(videoUrl: String, maxAttempts: Int = 3): String? {
        // Local URLs pass through unchanged; a downloaded copy is only looked up when the URL
        // belongs to the current queue item.
        if (isLocalUrl(videoUrl)) return videoUrl
        val current = getCurrentItem()
        if (current != null && current.url == videoUrl) {
            findExistingLocalUrlIfDownloaded(current)?.let { return it }
        }
        // Each failed attempt, whether it threw or returned blank, waits 300 ms times its number
        // before the next, and no wait follows the last: with the default 3 attempts that is 300
        // ms then 600 ms. Returns null when every attempt fails.
        repeat(maxAttempts) { attempt ->
            try {
                val streamUrl = YouTubeRepository.getAudioStreamUrl(videoUrl)
                if (!streamUrl.isNullOrBlank()) {
                    return streamUrl
                }
            } catch (e: Exception) {
                Log.w("PlayerManager", "Stream fetch attempt ${attempt + 1} failed: ${e.message}")
            }
            if (attempt + 1 < maxAttempts) {
                delay(300L * (attempt + 1))
            }
        }
        return null
    }

    fun setOnPlaybackStateChangeListener(listener: (Boolean, Int) -> Unit) { onPlaybackStateChangeListener = listener }

    /** Notified when playback falls back from video to audio. */
    internal var onVideoFallbackToAudioListener: (() -> Unit)? = null

    fun setOnVideoFallbackToAudioListener(listener: (() -> Unit)?) {
        onVideoFallbackToAudioListener = listener
    }

    /**
     * True during URL resolution as well as player buffering, matching the state
     * notifyStateChanged reports.
     */
    fun isBuffering(): Boolean = isFetchingStream || (baseExoPlayer?.playbackState == Player.STATE_BUFFERING)

    internal fun startHistoryTracking() {
        // Already recorded for this start: nothing to do, so READY and play events after the first
        // record do not add duplicates.
        if (isCurrentTrackHistoryRecorded) return
        val item = getCurrentItem() ?: return
        val ctx = appContext ?: return
        
        historyTrackingJob?.cancel()
        // Each call cancels and restarts the 3-second timer, so the record is written 3 s after
        // the latest transition, READY or play event; the flag is set only when the timer fires,
        // and the item captured at the call is the one recorded.
        historyTrackingJob = CoroutineScope(Dispatchers.Main).launch {
            delay(3000)
            isCurrentTrackHistoryRecorded = true
            DataManager.addToHistory(ctx, item)
            recordSmartTaste(item)
        }
    }

    /**
     * Initializes on demand and returns the forwarding wrapper, or the raw player only if the
     * wrapper was never built.
     */
    fun getExoPlayer(context: Context): Player? { initPlayer(context); return wrappedPlayer ?: baseExoPlayer }

    /** The underlying ExoPlayer, without the wrapper. */
    fun getRawExoPlayer(context: Context): ExoPlayer? {
        // Same lazy initialization as getExoPlayer, but bypasses the ForwardingPlayer for callers
        // that need ExoPlayer-specific methods.
        initPlayer(context)
        return baseExoPlayer
    }

    /**
     * Builds a fresh factory with the same chain as the player's (HTTP behind the shared disk
     * cache when it exists), so readers created from it share cached bytes with the main player.
     */
    fun sharedDataSourceFactory(context: Context): DefaultDataSource.Factory {
        initPlayer(context)
        val app = context.applicationContext
        val httpFactory: DataSource.Factory = PlaybackHttp.dataSourceFactory()
        val upstream = simpleCache?.let { cache ->
            CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(httpFactory)
                .setCacheReadDataSourceFactory(FileDataSource.Factory())
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        } ?: httpFactory
        return DefaultDataSource.Factory(app, upstream)
    }

    /**
     * Rebuilds the queue without starting playback; an empty list is ignored and keeps the old
     * queue. The player is cleared and any pending URL fetch is cancelled first.
     */
    fun setPlaylist(playlist: List<YouTubeItem>, startIndex: Int) {
        if (playlist.isEmpty()) return
        fetchTrackJob?.cancel()
        resetPositionForNewTrack()
        // Queue only playable tracks when the list has any.
        val requestedItem = startIndex.coerceIn(0, playlist.lastIndex).let { playlist.getOrNull(it) }
        val playableTracks = playlist.filter { it.isPlayableTrack() }
        val basePlaylist = if (playableTracks.isNotEmpty()) playableTracks else playlist
        originalPlaylist = basePlaylist
        val safeIndex = requestedItem
            ?.let { item -> basePlaylist.indexOfFirst { it.url == item.url }.takeIf { it >= 0 } }
            ?: 0
        val item = basePlaylist[safeIndex]
        // With shuffle on, the chosen track is moved to the front of a shuffled copy, so
        // currentIndex is always 0 after this branch.
        if (isShuffleActive) {
            val shuffled = originalPlaylist.toMutableList()
            shuffled.remove(item)
            shuffled.shuffle()
            shuffled.add(0, item)
            currentPlaylist = shuffled
            currentIndex = 0
        } else {
            currentPlaylist = originalPlaylist
            currentIndex = safeIndex
        }
        // The new queue invalidates the history flag, the recovery count and any preload made for
        // the old order.
        isCurrentTrackHistoryRecorded = false
        recoveryAttemptCount = 0
        preloadedAudioUrl = null
        preloadedArtworkBytes = null
        preloadedIndex = -1
        preloadNextTrack()
    }

    // Video mode state; playAudio ignores the media that is currently switching to video.
    internal var videoPlaybackActive: Boolean = false
    /**
     * videoSwitchInProgress is a short lock tied to videoSwitchMediaId and released by
     * endVideoSwitch or after 4 s; videoPlaybackActive stays set until clearVideoMode. Either flag
     * makes the audio recovery paths stand down.
     */
    internal var videoSwitchInProgress: Boolean = false
    internal var videoSwitchMediaId: String? = null
    private var videoSwitchUnlockJob: Job? = null

    /**
     * Cancelling the pending fetch keeps a late stream URL from starting audio over the video; the
     * recovery count is reset because the audio path is being abandoned.
     */
    fun beginVideoSwitch(mediaId: String) {
        // Mark video mode and cancel any pending stream fetch.
        videoSwitchInProgress = true
        videoPlaybackActive = true
        videoSwitchMediaId = mediaId
        recoveryAttemptCount = 0
        fetchTrackJob?.cancel()
        isFetchingStream = false
        videoSwitchUnlockJob?.cancel()
        videoSwitchUnlockJob = CoroutineScope(Dispatchers.Main).launch {
            // Release the switch lock if it was never ended explicitly.
            delay(4000)
            // Released only if the same media is still switching, so a newer switch started within
            // the 4 s is not unlocked early by this timer.
            if (videoSwitchInProgress && videoSwitchMediaId == mediaId) {
                endVideoSwitch()
            }
        }
    }

    /**
     * Releases only the lock; videoPlaybackActive stays true, so recovery, the watchdog and
     * self-healing remain off until clearVideoMode.
     */
    fun endVideoSwitch() {
        videoSwitchUnlockJob?.cancel()
        videoSwitchUnlockJob = null
        videoSwitchInProgress = false
        videoSwitchMediaId = null
    }

    /**
     * Full exit from video mode; playAudio, playItemFromPlaylist and advanceAndPlay call it before
     * starting audio.
     */
    fun clearVideoMode() {
        videoSwitchUnlockJob?.cancel()
        videoSwitchUnlockJob = null
        videoSwitchInProgress = false
        videoPlaybackActive = false
        videoSwitchMediaId = null
    }

    fun isVideoPlaybackActive(): Boolean = videoPlaybackActive || videoSwitchInProgress

    /**
     * Re-resolves the current track's stream with a single attempt and restarts it at the saved
     * position; a null or blank result leaves the player as it is.
     */
    internal fun recoverCurrentAsAudio() {
        if (videoPlaybackActive || videoSwitchInProgress) return
        videoSwitchInProgress = false
        videoSwitchMediaId = null
        val ctx = appContext ?: return
        val item = getCurrentItem() ?: return
        val resumePos = getCurrentPosition().coerceAtLeast(0L)
        // The listener fires before the fetch, so observers learn of the fallback to audio even if
        // resolution then fails.
        onVideoFallbackToAudioListener?.invoke()
        fetchTrackJob?.cancel()
        fetchTrackJob = CoroutineScope(Dispatchers.IO).launch {
            val streamUrl = YouTubeRepository.getAudioStreamUrl(item.url)
            withContext(Dispatchers.Main) {
                if (!streamUrl.isNullOrBlank()) {
                    playAudio(ctx, streamUrl)
                    if (resumePos > 0) baseExoPlayer?.seekTo(resumePos)
                }
            }
        }
    }

    /**
     * Main entry point for starting a queue: clear video mode, build the queue, notify the track
     * listener with the chosen item, then play a download at once or show loading while the stream
     * URL is fetched with up to 3 attempts.
     */
    fun playItemFromPlaylist(context: Context, playlist: List<YouTubeItem>, startIndex: Int) {
        if (playlist.isEmpty()) return
        initPlayer(context)
        fetchTrackJob?.cancel()
        clearVideoMode()
        setPlaylist(playlist, startIndex)
        val item = getCurrentItem() ?: return
        onTrackChangeListener?.invoke(item)
        val local = findExistingLocalUrlIfDownloaded(item)
        if (local != null) {
            isFetchingStream = false
            playAudio(context, local)
            return
        }
        // Clearing the player here stops the previous track from playing on while the new URL
        // resolves, and the flag makes the state report BUFFERING meanwhile.
        isFetchingStream = true
        resetPositionForNewTrack()
        notifyStateChanged()
        fetchTrackJob = CoroutineScope(Dispatchers.IO).launch {
            val streamUrl = fetchStreamUrlWithRetry(item.url)
            withContext(Dispatchers.Main) {
                if (streamUrl != null) {
                    playAudio(context, streamUrl)
                } else {
                    // Every attempt failed: the loading state is dropped and the queue stays on
                    // this track without skipping.
                    isFetchingStream = false
                    notifyStateChanged()
                }
            }
        }
    }

    /**
     * The flag is persisted before the queue check, so toggling with no queue still takes effect
     * for the next setPlaylist.
     */
    fun setShuffle(context: Context, enabled: Boolean) {
        isShuffleActive = enabled
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_SHUFFLE, enabled).apply()
        
        if (originalPlaylist.isEmpty()) return
        
        // Find current playing item regardless of whether it was in shuffled or original playlist
        val currentItem = getCurrentItem() ?: originalPlaylist.getOrNull(currentIndex)
        
        // Example: playing C in [A, B, C] gives [C, shuffled rest] with index 0; turning shuffle
        // off below finds C at index 2 again, or uses 0 if it is not found.
        if (enabled) {
            val shuffled = originalPlaylist.toMutableList()
            if (currentItem != null) {
                shuffled.remove(currentItem)
                shuffled.shuffle()
                shuffled.add(0, currentItem)
            } else {
                shuffled.shuffle()
            }
            currentPlaylist = shuffled
            currentIndex = 0
        } else {
            currentPlaylist = originalPlaylist
            currentIndex = if (currentItem != null) {
                currentPlaylist.indexOf(currentItem).takeIf { it >= 0 } ?: 0
            } else {
                0
            }
        }
        // The old preload was for another queue order.
        preloadedAudioUrl = null
        preloadedArtworkBytes = null
        preloadedIndex = -1
        preloadNextTrack()
    }
    fun isShuffleEnabled(): Boolean = isShuffleActive
    /**
     * Persisted like shuffle, so initPlayer restores it on the next start.
     */
    fun setRepeat(context: Context, enabled: Boolean) {
        isRepeatActive = enabled
        val prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_REPEAT, enabled).apply()
    }
    fun isRepeatEnabled(): Boolean = isRepeatActive
    fun setOnTrackChangeListener(listener: (YouTubeItem) -> Unit) { onTrackChangeListener = listener }
    /**
     * Null for an empty queue or an index outside it, never an exception.
     */
    fun getCurrentItem(): YouTubeItem? = if (currentPlaylist.isNotEmpty() && currentIndex in currentPlaylist.indices) currentPlaylist[currentIndex] else null

    /**
     * Used when moving to another track before its URL is resolved: updates playlist metadata and
     * rewrites the loaded media item's metadata so the new title is shown while the old source is
     * still in the player.
     */
    private fun publishCurrentTrackMetadata(context: Context) {
        val item = getCurrentItem() ?: return
        initPlayer(context)
        startPlaybackService(context)
        val metadata = createMediaMetadata(item)
        val player = baseExoPlayer ?: return
        player.playlistMetadata = metadata
        // With no media items only the playlist metadata changes.
        if (player.mediaItemCount <= 0) return
        val index = player.currentMediaItemIndex.coerceAtLeast(0)
        val current = runCatching { player.getMediaItemAt(index) }.getOrNull() ?: return
        player.replaceMediaItem(index, current.buildUpon().setMediaMetadata(metadata).build())
    }

    /** Publish metadata for car displays; fills the current media item's metadata when its title is empty. */
    fun ensureCarMetadata(context: Context) {
        initPlayer(context)
        runCatching {
            context.startService(Intent(context, PlaybackService::class.java))
        }
        val item = getCurrentItem()
        val metadata = if (item != null) {
            createMediaMetadata(item)
        } else {
            // Fixed fallback metadata is used when the queue is empty.
            MediaMetadata.Builder()
                .setTitle("CymeRo")
                .setArtist("CymeRo")
                .setAlbumTitle("CymeRo Music")
                .build()
        }
        val player = baseExoPlayer ?: return
        player.playlistMetadata = metadata
        if (player.mediaItemCount <= 0) return
        val index = player.currentMediaItemIndex.coerceAtLeast(0)
        val current = player.getMediaItemAt(index)
        val title = current.mediaMetadata.title?.toString()?.trim().orEmpty()
        // Only a blank title is filled in, so a media item that already carries metadata is left
        // untouched, unlike publishCurrentTrackMetadata, which always replaces it.
        if (title.isEmpty()) {
            player.replaceMediaItem(index, current.buildUpon().setMediaMetadata(metadata).build())
        }
    }

    private fun startPlaybackService(context: Context) {
        runCatching {
            context.startService(Intent(context, PlaybackService::class.java))
        }
    }

    /**
     * The title doubles as the display title and a missing uploader falls back to the app's name;
     * the thumbnail becomes the artwork URI, and artwork bytes are embedded as the front cover
     * only when non-empty.
     */
    internal fun createMediaMetadata(
        item: YouTubeItem,
        artworkBytes: ByteArray? = null
    ): MediaMetadata {
        val title = item.title
        val artist = item.uploaderName ?: "CymeRo"
        val artworkUri = item.thumbnail
            ?.takeIf { it.isNotBlank() }
            ?.let { Uri.parse(it) }
        val builder = MediaMetadata.Builder()
            .setTitle(title)
            .setDisplayTitle(title)
            .setArtist(artist)
            .setAlbumTitle("CymeRo Music")
            .setArtworkUri(artworkUri)
        if (artworkBytes != null && artworkBytes.isNotEmpty()) {
            builder.setArtworkData(artworkBytes, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
        }
        return builder.build()
    }

    /**
     * Only one artwork load runs at a time, since each call cancels the previous job. A blank
     * thumbnail or missing context means nothing loads and onLoaded never runs.
     */
    private fun loadArtworkBytes(item: YouTubeItem, onLoaded: (ByteArray) -> Unit) {
        val ctx = appContext ?: return
        val thumb = item.thumbnail?.takeIf { it.isNotBlank() } ?: return
        artworkJob?.cancel()
        artworkJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                // Glide decodes the thumbnail at 512×512 on the IO dispatcher; the bitmap is
                // re-encoded as JPEG at quality 85 and handed to onLoaded on the main thread,
                // while any failure is swallowed.
                val bytes = Glide.with(ctx)
                    .asBitmap()
                    .load(thumb)
                    .submit(512, 512)
                    .get()
                ByteArrayOutputStream().use { stream ->
                    bytes.compress(Bitmap.CompressFormat.JPEG, 85, stream)
                    val data = stream.toByteArray()
                    if (data.isNotEmpty()) {
                        withContext(Dispatchers.Main) { onLoaded(data) }
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Order of checks: blank URL, cast session, clip casting, a video switch for this track; only
     * after all of them does the local player load the URL.
     */
    fun playAudio(context: Context, url: String, cachedArtworkBytes: ByteArray? = null) {
        if (url.isBlank()) return
        // An active cast session takes over: nothing is loaded locally, only metadata is published
        // and the bridge is told the track changed.
        if (com.cymero.musicplayer.cast.CymeRoCastBridge.isSessionActive()) {
            initPlayer(context)
            runCatching { context.startService(Intent(context, PlaybackService::class.java)) }
            publishCurrentTrackMetadata(context)
            com.cymero.musicplayer.cast.CymeRoCastBridge.onLocalTrackChanged(context)
            return
        }

        // While a clip is being cast, load the current track's video instead of local audio.
        if (CarCastManager.isCastingClip()) {
            // Only a current item with a non-local URL is redirected to video; local files still
            // play as audio even while a clip is cast.
            val item = getCurrentItem()
            if (item != null && item.url.isNotBlank() && !isLocalUrl(item.url)) {
                initPlayer(context)
                runCatching { context.startService(Intent(context, PlaybackService::class.java)) }
                TvClipLoader.ensureVideoForCurrentTrack(context)
                return
            }
        }

        // Ignore audio for the media that is currently switching to video.
        if (videoSwitchInProgress && videoSwitchMediaId != null &&
            videoSwitchMediaId == getCurrentItem()?.url
        ) {
            return
        }

        // From here this is a normal local start: video mode ends, the player exists, pending
        // fetches stop, and per-track flags and the failure count reset.
        clearVideoMode()
        
        initPlayer(context)
        fetchTrackJob?.cancel()
        isFetchingStream = false
        isCurrentTrackHistoryRecorded = false
        consecutiveLoadFailures = 0
        
        try {
            val intent = Intent(context, PlaybackService::class.java)
            context.startService(intent)
        } catch (e: Exception) { }

        // The queue's current item, not the URL, supplies metadata and media id, so a stream URL,
        // a preloaded URL and a downloaded path all map back to the same queue entry.
        val item = getCurrentItem()
        if (item != null && !isLocalUrl(item.url)) {
            recordSmartTaste(item)
        }
        val metadata = if (item != null) {
            createMediaMetadata(item, cachedArtworkBytes)
        } else {
            MediaMetadata.Builder().setTitle("CymeRo Music").setArtist("CymeRo").build()
        }

        val mediaItem = MediaItem.Builder()
            .setUri(resolveMediaUri(url))
            .setMediaId(item?.url ?: url)
            .setMediaMetadata(metadata)
            .build()
        baseExoPlayer?.apply {
            volume = 1f
            // Replaces any previous item and starts at position 0; callers that resume mid-track
            // call seekTo after playAudio returns.
            setMediaItem(mediaItem, 0L)
            playlistMetadata = metadata
            prepare()
            // During a phone call, load but don't play, and resume once the call ends.
            if (PlaybackFocus.isInCall()) {
                playWhenReady = false
                PlaybackFocus.holdUntilCallEnds()
            } else {
                playWhenReady = true
                play()
            }
        }
        
        // Artwork arrives later and only updates playlist metadata; it is dropped if the queue has
        // moved to another URL in the meantime.
        if (cachedArtworkBytes == null && item != null) {
            loadArtworkBytes(item) { bytes ->
                val currentItem = getCurrentItem()
                if (currentItem?.url != item.url) return@loadArtworkBytes
                val updatedMetadata = createMediaMetadata(item, bytes)
                baseExoPlayer?.playlistMetadata = updatedMetadata
            }
        }
        // Preload looks one entry past the current index, so it is refreshed after every start.
        preloadNextTrack()
    }

    private fun preloadNextTrack() {
        if (currentPlaylist.isEmpty()) return
        // Walks forward from currentIndex, wrapping, past non-playable entries: with size 4 and
        // index 3 it tries 0, then 1 if 0 is a playlist.
        var nextIndex = (currentIndex + 1) % currentPlaylist.size
        var attempts = 0
        while (attempts < currentPlaylist.size && !currentPlaylist[nextIndex].isPlayableTrack()) {
            nextIndex = (nextIndex + 1) % currentPlaylist.size
            attempts++
        }
        // All entries were tried and none is playable, so nothing is preloaded.
        if (attempts >= currentPlaylist.size) return
        val nextItem = currentPlaylist[nextIndex]
        // A downloaded next track needs no network work; its path is stored without artwork.
        findExistingLocalUrlIfDownloaded(nextItem)?.let { local ->
            preloadedAudioUrl = local
            preloadedArtworkBytes = null
            preloadedIndex = nextIndex
            return
        }
        // Each new preload cancels the previous one. The URL is published on the main thread
        // before the cache is warmed, so a quick skip can use it while warming is still running.
        preloadJob?.cancel()
        preloadJob = CoroutineScope(Dispatchers.IO).launch {
            val learnedUrl = YouTubeRepository.getAudioStreamUrl(nextItem.url)
            if (learnedUrl != null) {
                withContext(Dispatchers.Main) {
                    preloadedAudioUrl = learnedUrl
                    preloadedIndex = nextIndex
                }
                warmCachedPrefix(learnedUrl)
            }
            // Artwork is optional — never let Glide failures break audio preload.
            if (learnedUrl != null) {
                appContext?.let { ctx ->
                    val thumb = nextItem.thumbnail?.takeIf { it.isNotBlank() }
                    if (thumb != null) {
                        runCatching {
                            val bitmap = Glide.with(ctx)
                                .asBitmap()
                                .load(thumb)
                                .submit(512, 512)
                                .get()
                            ByteArrayOutputStream().use { stream ->
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)
                                val bytes = stream.toByteArray()
                                if (bytes.isNotEmpty()) {
                                    withContext(Dispatchers.Main) {
                                        // Artwork is kept only if the preload slot still belongs
                                        // to the same index, so bytes from an older preload never
                                        // land on a newer one.
                                        if (preloadedIndex == nextIndex) {
                                            preloadedArtworkBytes = bytes
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Blocking: pulls the first 2 MiB (2,097,152 bytes) of the stream into the shared cache in 64
     * KiB chunks, on the caller's thread, here the IO preload job. Cache entries are keyed by URL
     * by default, so they help only when the player requests the same URL. Failures are swallowed
     * by runCatching.
     */
    internal fun warmCachedPrefix(url: String) {
        val cache = simpleCache ?: return
        if (isLocalUrl(url)) return
        runCatching {
            val dataSource = CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(PlaybackHttp.dataSourceFactory())
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                .createDataSource()
            val dataSpec = DataSpec.Builder()
                .setUri(url)
                .setPosition(0L)
                .setLength(2L * 1024L * 1024L)
                .build()
            CacheWriter(dataSource, dataSpec, ByteArray(64 * 1024), null).cache()
            dataSource.close()
        }
    }

    // Only real single tracks (not playlists/channels) can be played.
    private fun YouTubeItem.isPlayableTrack(): Boolean =
        !isPlaylist && (url.contains("watch?v=") || isLocalUrl(url))

    /**
     * Pauses and stops playback and cancels fetch, watchdog and history jobs, but keeps the queue
     * and the loaded media item, unlike stopPlayback, which clears both and stops PlaybackService.
     */
    fun onAppDismissed() {
        PlaybackFocus.userPaused()
        appContext?.let { PlaybackFocus.abandon(it) }
        fetchTrackJob?.cancel()
        bufferingWatchdogJob?.cancel()
        historyTrackingJob?.cancel()
        isFetchingStream = false
        videoSwitchInProgress = false
        videoPlaybackActive = false
        videoSwitchMediaId = null
        baseExoPlayer?.apply { playWhenReady = false; pause(); stop() }
        notifyStateChanged()
    }

    // Auto-advance to the next track (used when the queue should keep playing).
    internal fun playNextAutomatic() {
        // Needs the context captured by initPlayer, and does nothing without it. It leaves
        // consecutiveLoadFailures alone, unlike playNext, so failure-driven skips stay bounded.
        val ctx = appContext ?: return
        advanceAndPlay(ctx, +1)
    }

    fun playNext(context: Context): YouTubeItem? {
        initPlayer(context)
        // A user skip starts a fresh failure count.
        consecutiveLoadFailures = 0
        return advanceAndPlay(context, +1)
    }

    fun playPrevious(context: Context): YouTubeItem? {
        initPlayer(context)
        consecutiveLoadFailures = 0
        return advanceAndPlay(context, -1)
    }

    /** Wrap the queue index in [direction] and start playback — shared by next/prev/auto. */
    private fun advanceAndPlay(context: Context, direction: Int): YouTubeItem? {
        if (currentPlaylist.isEmpty()) return null
        val size = currentPlaylist.size
        // Wraps at both ends: with 4 tracks, index 3 going forward becomes 0, and index 0 going
        // back becomes 3.
        currentIndex = if (direction >= 0) (currentIndex + 1) % size
        else if (currentIndex - 1 < 0) size - 1 else currentIndex - 1
        val targetItem = currentPlaylist[currentIndex]
        isCurrentTrackHistoryRecorded = false
        clearVideoMode()
        // Metadata and the track listener are updated before the URL is resolved, so the new title
        // appears at once.
        publishCurrentTrackMetadata(context)
        onTrackChangeListener?.invoke(targetItem)
        // A non-playable entry makes the queue keep moving in the same direction; the returned
        // item is wherever it stopped.
        if (!targetItem.isPlayableTrack()) {
            skipNonPlayable(context, direction)
            return currentPlaylist.getOrNull(currentIndex)
        }
        playResolvedTrack(context, targetItem)
        return targetItem
    }

    private fun skipNonPlayable(context: Context, direction: Int) {
        // Stops when no entry is playable, which ends the recursion through advanceAndPlay;
        // otherwise at most size - 1 further steps reach a playable entry.
        val totalSkipped = currentPlaylist.count { !it.isPlayableTrack() }
        if (totalSkipped >= currentPlaylist.size) {
            notifyStateChanged()
            return
        }
        advanceAndPlay(context, direction)
    }

    /**
     * Source priority for a track reached by skipping: a downloaded file, then a preload made for
     * exactly this index, then a fresh single-attempt stream fetch.
     */
    private fun playResolvedTrack(context: Context, targetItem: YouTubeItem) {
        findExistingLocalUrlIfDownloaded(targetItem)?.let { local ->
            consecutiveLoadFailures = 0
            playAudio(context, local)
            preloadNextTrack()
            return
        }
        // The preload is cleared before playing, so the same URL is never used for a later index.
        if (preloadedAudioUrl != null && preloadedIndex == currentIndex) {
            val url = preloadedAudioUrl
            val artwork = preloadedArtworkBytes
            preloadedAudioUrl = null
            preloadedArtworkBytes = null
            consecutiveLoadFailures = 0
            playAudio(context, url!!, artwork)
            preloadNextTrack()
            return
        }
        fetchTrackJob?.cancel()
        isFetchingStream = true
        notifyStateChanged()
        // One attempt only; a null URL goes to skipAfterLoadFailure, which may move on to the next
        // track.
        fetchTrackJob = CoroutineScope(Dispatchers.IO).launch {
            val streamUrl = YouTubeRepository.getAudioStreamUrl(targetItem.url)
            withContext(Dispatchers.Main) {
                if (streamUrl != null) {
                    playAudio(context, streamUrl)
                } else {
                    skipAfterLoadFailure()
                }
            }
        }
        // Preloading for the track after the new current one starts right away, alongside the
        // fetch.
        preloadNextTrack()
    }

    /** Consecutive track-load failures; used to bound auto-skip so it can't loop forever. */
    internal var consecutiveLoadFailures = 0

    /**
     * Self-healing for audio failures. When autoplay/prefetch cannot start a new URL,
     * advance the queue instead of replaying the current track on loop.
     */
    internal fun skipAfterLoadFailure() {
        // Without a context nothing can be played, so only the state is reported.
        val ctx = appContext ?: run {
            notifyStateChanged()
            return
        }
        consecutiveLoadFailures++
        // Bound consecutive skips by the queue size, at most 5.
        val maxRetries = currentPlaylist.size.coerceAtMost(5).coerceAtLeast(1)
        if (currentPlaylist.size > 1 && consecutiveLoadFailures < maxRetries) {
            Log.w("PlayerManager", "Track load failed, skipping to next ($consecutiveLoadFailures/$maxRetries)")
            advanceAndPlay(ctx, +1)
        } else {
            consecutiveLoadFailures = 0
            isFetchingStream = false
            notifyStateChanged()
        }
    }

    /**
     * Full teardown: every job is cancelled, the queue and index are cleared, the player is
     * emptied and PlaybackService is stopped; shuffle and repeat settings are kept.
     */
    fun stopPlayback(context: Context) {
        fetchTrackJob?.cancel()
        preloadJob?.cancel()
        artworkJob?.cancel()
        bufferingWatchdogJob?.cancel()
        historyTrackingJob?.cancel()
        isFetchingStream = false
        videoSwitchInProgress = false
        videoPlaybackActive = false
        videoSwitchMediaId = null
        currentPlaylist = emptyList()
        originalPlaylist = emptyList()
        currentIndex = 0
        baseExoPlayer?.apply { playWhenReady = false; stop(); clearMediaItems() }
        try { 
            val intent = Intent(context, PlaybackService::class.java)
            context.stopService(intent) 
        } catch (e: Exception) { }
        notifyStateChanged()
    }

    fun pause() {
        // The user pause is reported to PlaybackFocus first, for both the cast and the local case.
        PlaybackFocus.userPaused()
        if (com.cymero.musicplayer.cast.CymeRoCastBridge.isSessionActive()) {
            com.cymero.musicplayer.cast.CymeRoCastBridge.pause()
            return
        }
        baseExoPlayer?.pause()
    }
    fun resume() {
        // During a call, a resume request is deferred until the call ends.
        if (PlaybackFocus.isInCall()) {
            PlaybackFocus.holdUntilCallEnds()
            return
        }
        if (com.cymero.musicplayer.cast.CymeRoCastBridge.isSessionActive()) {
            com.cymero.musicplayer.cast.CymeRoCastBridge.play()
            return
        }
        baseExoPlayer?.play()
    }
    fun isPlaying(): Boolean {
        if (com.cymero.musicplayer.cast.CymeRoCastBridge.isSessionActive()) {
            return com.cymero.musicplayer.cast.CymeRoCastBridge.isRemotePlaying()
        }
        return baseExoPlayer?.isPlaying == true
    }
    fun getCurrentPosition(): Long = baseExoPlayer?.currentPosition ?: 0
    fun getBufferedPosition(): Long = baseExoPlayer?.bufferedPosition ?: 0
    /**
     * An unknown duration, such as C.TIME_UNSET, which is negative, is reported as 0.
     */
    fun getDuration(): Long { val d = baseExoPlayer?.duration; return if (d != null && d >= 0) d else 0 }
    fun seekTo(position: Long) {
        if (com.cymero.musicplayer.cast.CymeRoCastBridge.isSessionActive()) {
            com.cymero.musicplayer.cast.CymeRoCastBridge.seekTo(position)
        }
        baseExoPlayer?.seekTo(position)
    }

    /**
     * Returns the new playing state. A cast session is toggled remotely; locally, a playing player
     * pauses, an empty or idle player rebuilds the queue at the current track, and anything else
     * resumes.
     */
    fun togglePlayPause(context: Context): Boolean {
        initPlayer(context)
        if (com.cymero.musicplayer.cast.CymeRoCastBridge.isSessionActive()) {
            val playing = com.cymero.musicplayer.cast.CymeRoCastBridge.togglePlayPause()
            notifyStateChanged()
            return playing
        }
        if (isPlaying()) {
            pause()
            return false
        }
        val player = baseExoPlayer
        val current = getCurrentItem()
        // IDLE also covers a player stopped by onAppDismissed, so pressing play afterwards fetches
        // the track again instead of resuming a stopped source; an index of -1 from indexOf is
        // coerced to 0 by setPlaylist.
        if (player == null || player.mediaItemCount == 0 || player.playbackState == Player.STATE_IDLE) {
            current?.let { item ->
                // The original order is handed on, so a shuffled queue can still be unshuffled.
                playItemFromPlaylist(context, originalPlaylist, originalPlaylist.indexOf(item))
                return true
            }
        }
        resume()
        return true
    }
}
