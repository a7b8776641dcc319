/*
 * Loads a video stream for PlayerManager's current track onto the ExoPlayer returned by
 * PlayerManager.getRawExoPlayer, then refreshes TvClipActivity and binds the player to
 * ClipCastController. ensureVideoForCurrentTrack skips the work when the same URL and quality
 * already show a frame. Otherwise loadTvClip looks up streams on the IO dispatcher, picks one with
 * pickStream, adds a separate audio URL for video-only streams, and passes the result to handoff.
 * handoff either sets the source at once or, while a clip is on screen, first buffers the new one
 * on a silent hidden player and swaps only when that player reaches STATE_READY; on an error or
 * after 12 seconds it falls back to "auto" quality. All state lives in this singleton, and the
 * warmGeneration counter, bumped by each load and by cancel(), makes older coroutines, listeners
 * and timeouts return without touching the player.
 */
package com.cymero.musicplayer.utils

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.cymero.musicplayer.TvClipActivity
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.network.YouTubeRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.schabi.newpipe.extractor.stream.VideoStream
import kotlin.math.abs

/**
 * Мирор видео-плеера телефона на TV. Берёт реальный [ExoPlayer] телефона
 * ([PlayerManager.getRawExoPlayer]) и переключает его на видео-версию того же трека.
 */
object TvClipLoader {

    /**
     * The player that phoneListener is registered on; detachPhone removes the listener from it and
     * clears both fields.
     */
    private var phonePlayer: ExoPlayer? = null
    private var phoneListener: Player.Listener? = null

    /**
     * The player the clip is loaded onto, set in ensureVideoForCurrentTrack to whatever
     * ensureTvPlayer returns and exposed through player().
     */
    private var tvPlayer: ExoPlayer? = null

    /**
     * Item URL, quality string and stream URL last applied by applySource;
     * ensureVideoForCurrentTrack and handoff compare against them to skip reloading, and a null
     * loadedUrl disables the warm handoff.
     */
    private var loadedUrl: String? = null
    private var loadedQuality: String? = null
    private var loadedStream: String? = null

    /**
     * Coroutine of the running loadTvClip; a new load or cancel() cancels it.
     */
    private var loadJob: Job? = null
    /**
     * Posts the warm-up timeout on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /** Токен поколения: каждая новая загрузка увеличивает его — устаревшие колбэки игнорируются. */
    private var warmGeneration = 0
    /** Плеер, на котором ждём готовность следующего клипа (никогда не на том, что в эфире). */
    private var warmer: ExoPlayer? = null
    /**
     * Listener currently attached to the warmer and the pending timeout for it; both are cleared
     * when a warm-up ends or is stopped.
     */
    private var warmListener: Player.Listener? = null
    private var warmTimeout: Runnable? = null

    fun player(): ExoPlayer? = tvPlayer

    /**
     * Bumping warmGeneration before releasing the warmer makes any callback or timeout still
     * queued from the old load return at its generation check. tvPlayer is only dereferenced here,
     * not released.
     */
    fun cancel() {
        loadJob?.cancel()
        loadJob = null
        warmGeneration++
        releaseWarmer()
        detachPhone()
        tvPlayer = null
        loadedUrl = null
        loadedQuality = null
        loadedStream = null
    }

    /**
     * onReady is called at once when there is no current item, the URL is blank, no player is
     * available, or the same clip and quality already has a frame; otherwise it is passed on to
     * loadTvClip. force skips the already-loaded check.
     */
    fun ensureVideoForCurrentTrack(
        context: Context,
        quality: String? = null,
        force: Boolean = false,
        onReady: (() -> Unit)? = null
    ) {
        val app = context.applicationContext
        val item = PlayerManager.getCurrentItem() ?: run {
            onReady?.invoke()
            return
        }
        if (item.url.isBlank()) {
            onReady?.invoke()
            return
        }

        // An explicit quality wins over the stored preference; both pass through normalizeQuality,
        // so a stored "audio" becomes "auto".
        val q = normalizeQuality(quality ?: readQuality(app))
        val player = ensureTvPlayer(app) ?: run {
            onReady?.invoke()
            return
        }

        runCatching { player.volume = 1f }
        tvPlayer = player

        // The clip counts as showing only with a non-zero video height and a non-idle state; with
        // no video track the height is 0, so the load goes ahead.
        val hasFrame = player.videoSize.height > 0 && player.playbackState != Player.STATE_IDLE
        if (!force && loadedUrl == item.url && loadedQuality == q && hasFrame) {
            attachTvSurface(player)
            onReady?.invoke()
            return
        }

        loadTvClip(app, item, player, q, onReady)
    }

    /**
     * Reads preferred_quality from the PlayerPreferences store, defaulting to "auto" when unset.
     */
    private fun readQuality(context: Context): String {
        return normalizeQuality(context.getSharedPreferences("PlayerPreferences", Context.MODE_PRIVATE)
            .getString("preferred_quality", "auto"))
    }

    /**
     * Example: " 720p " becomes "720p"; null, blank, "audio" and "video" all become "auto".
     */
    private fun normalizeQuality(raw: String?): String {
        val q = raw?.trim().orEmpty()
        return when {
            q.isEmpty() || q == "audio" || q == "video" -> "auto"
            else -> q
        }
    }

    /** Отдаёт реальный плеер телефона — видео пишется прямо в общий кадр на экране TV. */
    private fun ensureTvPlayer(context: Context): ExoPlayer? {
        return PlayerManager.getRawExoPlayer(context)
    }

    private fun attachPhone(context: Context) {
        val phone = PlayerManager.getRawExoPlayer(context) ?: return
        if (phonePlayer === phone && phoneListener != null) return

        detachPhone()
        val listener = object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                duckPhone()
                tvPlayer?.playWhenReady = playWhenReady
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int
            ) {
                val tv = tvPlayer ?: return
                if (phonePlayer == null) return
                val target = phonePlayer!!.currentPosition
                if (abs(tv.currentPosition - target) > 2_000L) {
                    tv.seekTo(target)
                }
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                duckPhone()
                val item = PlayerManager.getCurrentItem() ?: return
                if (item.url == loadedUrl) return
                if (phonePlayer == null) return
                val tv = tvPlayer ?: return
                loadTvClip(context, item, tv, loadedQuality ?: "auto", null)
            }
        }
        phone.addListener(listener)
        phonePlayer = phone
        phoneListener = listener
    }

    /**
     * Removes phoneListener from phonePlayer only when both are set, ignoring any exception from
     * removeListener, then clears both fields.
     */
    private fun detachPhone() {
        phoneListener?.let { l -> phonePlayer?.let { runCatching { it.removeListener(l) } } }
        phoneListener = null
        phonePlayer = null
    }

    private fun duckPhone() { }

    private fun syncTransport(forceSeek: Boolean) {
        val phone = phonePlayer ?: return
        val tv = tvPlayer ?: return
        val want = phone.playWhenReady
        tv.playWhenReady = want
        if (forceSeek || abs(tv.currentPosition - phone.currentPosition) > 2_000L) {
            tv.seekTo(phone.currentPosition.coerceAtLeast(0L))
        }
    }

    /**
     * The generation taken here is what each later check compares against, so starting a load
     * voids the previous load's coroutine results, warm-up listener and timeout; stopWarmer also
     * halts the previous warm-up right away.
     */
    private fun loadTvClip(
        context: Context,
        item: YouTubeItem,
        tv: ExoPlayer,
        quality: String,
        onReady: (() -> Unit)?
    ) {
        loadJob?.cancel()
        warmGeneration++
        val generation = warmGeneration
        stopWarmer()
        // Runs on the main dispatcher so player calls happen on the main thread, with the network
        // lookups moved to IO.
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            val streams = withContext(Dispatchers.IO) {
                // An empty result may come from a stale cache entry, so the cache for this URL is
                // dropped and the lookup is tried once more.
                YouTubeRepository.getAllVideoStreams(item.url).ifEmpty {
                    YouTubeRepository.invalidateStreamCache(item.url)
                    YouTubeRepository.getAllVideoStreams(item.url)
                }
            }
            // The network call suspends, so check again afterwards. A newer load or cancel()
            // changes the generation, and the phone may have moved to another track. The caller
            // still hears back.
            if (generation != warmGeneration || PlayerManager.getCurrentItem()?.url != item.url) {
                onReady?.invoke()
                return@launch
            }
            if (streams.isEmpty()) {
                onReady?.invoke()
                return@launch
            }

            val pick = pickStream(streams, quality) ?: return@launch
            // A stream that carries its own audio is played alone; only video-only streams need a
            // second audio URL.
            if (!pick.isVideoOnly) {
                handoff(context, tv, item, pick.content, null, quality, generation, onReady)
                return@launch
            }

            val audioUrl = withContext(Dispatchers.IO) {
                // The audio matches the video container: MP4 video, detected by suffix or format
                // name, gets M4A audio; anything else gets Opus, then the repository's general
                // audio URL.
                val isM4a = pick.format?.suffix.equals("mp4", ignoreCase = true) ||
                    pick.format?.name.equals("MPEG_4", ignoreCase = true)
                if (isM4a) {
                    YouTubeRepository.getM4aAudioUrl(item.url)
                } else {
                    YouTubeRepository.getOpusAudioUrl(item.url)
                        ?: YouTubeRepository.getAudioStreamUrl(item.url)
                }
            }
            // Repeated after the audio lookup, which also suspends.
            if (generation != warmGeneration || PlayerManager.getCurrentItem()?.url != item.url) {
                onReady?.invoke()
                return@launch
            }
            if (audioUrl.isNullOrBlank()) {
                // без отдельной аудиодорожки берём поток со встроенным звуком
                val combined = streams.filter { !it.isVideoOnly }
                // Chooses among streams with their own audio by the same quality rules; if there
                // are none, the caller is only notified and the player keeps its current source.
                val fallback = pickStream(combined, quality)
                if (fallback != null) {
                    handoff(context, tv, item, fallback.content, null, quality, generation, onReady)
                } else {
                    onReady?.invoke()
                }
                return@launch
            }

            handoff(context, tv, item, pick.content, audioUrl, quality, generation, onReady)
        }
    }

    /**
     * Смена медиа на том же плеере.
     *
     * • Тот же поток уже играет — источник не трогаем.
     * • Клип ещё в эфире — сначала грузим следующий на втором скрытом плеере, а на
     *   главном, когда он готов, переключаем источник через setMediaSource.
     * • Иначе — сразу ставим источник на главный плеер с текущей позиции.
     */
    private fun handoff(
        context: Context,
        tv: ExoPlayer,
        item: YouTubeItem,
        videoUrl: String,
        audioUrl: String?,
        quality: String,
        generation: Int,
        onReady: (() -> Unit)?
    ) {
        // A stream picked for an older load must not touch the player.
        if (generation != warmGeneration) return
        if (loadedUrl == item.url && loadedStream == videoUrl && tv.videoSize.height > 0) {
            // уже играет — ничего не трогаем
            loadedQuality = quality
            attachTvSurface(tv)
            onReady?.invoke()
            return
        }
        // Warming is used only when a clip was applied before and the player still shows video, so
        // there is a picture to keep on screen during the wait; otherwise the source is replaced
        // directly.
        val warmHandoff = loadedUrl != null && tv.videoSize.height > 0 &&
            tv.playbackState != Player.STATE_IDLE
        if (warmHandoff) {
            warmThenSwap(context, tv, item, videoUrl, audioUrl, quality, generation, onReady)
        } else {
            // тот же клип — продолжаем с позиции TV-плеера, иначе — с позиции PlayerManager
            val pos = if (tv.currentMediaItem?.mediaId == item.url)
                tv.currentPosition.coerceAtLeast(0L)
            else
                PlayerManager.getCurrentPosition().coerceAtLeast(0L)
            applySource(context, tv, item, videoUrl, audioUrl, pos, true, quality, generation)
            // onReady fires right after the source is set, before the player reaches STATE_READY.
            onReady?.invoke()
        }
    }

    /**
     * Подогрев следующего клипа на скрытом плеере: на главном кадр держится, пока второй
     * не добрал STATE_READY, — и только тогда setMediaSource на главном. При ошибке или
     * через 12 с без готовности — [fallbackQuality].
     */
    private fun warmThenSwap(
        context: Context,
        tv: ExoPlayer,
        item: YouTubeItem,
        videoUrl: String,
        audioUrl: String?,
        quality: String,
        generation: Int,
        onReady: (() -> Unit)?
    ) {
        if (generation != warmGeneration) return
        // settled is shared by both listener callbacks and the timeout, so only the first of
        // ready, error or timeout acts.
        var settled = false
        val w = warmer(context)
        // The warmer is reused across loads, so a listener left from an earlier warm-up is removed
        // before the new one is added.
        warmListener?.let { runCatching { w.removeListener(it) } }
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (settled || generation != warmGeneration) return
                if (state == Player.STATE_READY) {
                    settled = true
                    finishWarm(w, this)
                    // The warmer is already stopped at this point; if the phone moved to another
                    // track while warming, nothing is swapped and the current picture stays.
                    if (PlayerManager.getCurrentItem()?.url != item.url) return
                    // When the main player already holds this clip, its position and play state
                    // carry over; a new clip starts at 0 and plays. Example: tv at 42 s on the
                    // same item gives pos 42000 and keeps its own playWhenReady.
                    val reuse = tv.currentMediaItem?.mediaId == item.url || loadedUrl == item.url
                    val pos = if (reuse) tv.currentPosition.coerceAtLeast(0L) else 0L
                    val wasPlaying = if (reuse) tv.playWhenReady else true
                    applySource(context, tv, item, videoUrl, audioUrl, pos, wasPlaying, quality, generation)
                    onReady?.invoke()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                if (settled || generation != warmGeneration) return
                settled = true
                finishWarm(w, this)
                fallbackQuality(context, tv, item, quality, generation, onReady)
            }
        }
        warmListener = listener
        // The hidden player stays silent and paused and only buffers until STATE_READY.
        w.volume = 0f
        w.playWhenReady = false
        w.addListener(listener)
        // It buffers from the same start position the main player would use, taken from swapStart.
        setSource(w, context, item, videoUrl, audioUrl, swapStart(tv, item))
        val timeout = Runnable {
            if (!settled && generation == warmGeneration) {
                settled = true
                finishWarm(w, listener)
                fallbackQuality(context, tv, item, quality, generation, onReady)
            }
        }
        warmTimeout = timeout
        // Falls back when neither STATE_READY nor an error arrives within 12 seconds.
        mainHandler.postDelayed(timeout, 12_000L)
    }

    /**
     * Cancels the timeout, detaches the given listener and empties the warmer but keeps the
     * instance for the next load; warmListener is cleared only if it still refers to this
     * listener.
     */
    private fun finishWarm(w: ExoPlayer, listener: Player.Listener) {
        clearWarmTimeout()
        runCatching { w.removeListener(listener) }
        if (warmListener === listener) warmListener = null
        runCatching {
            w.pause()
            w.stop()
            w.clearMediaItems()
        }
    }

    /**
     * Retries at "auto" when a specific quality was asked for and the item is still current. A
     * second failure then lands in the else branch because quality is "auto", so the retry cannot
     * repeat. Otherwise the existing picture is reattached and the caller is notified.
     */
    private fun fallbackQuality(
        context: Context,
        tv: ExoPlayer,
        item: YouTubeItem,
        quality: String,
        generation: Int,
        onReady: (() -> Unit)?
    ) {
        if (generation != warmGeneration) return
        if (quality != "auto" && PlayerManager.getCurrentItem()?.url == item.url) {
            loadTvClip(context, item, tv, "auto", onReady)
        } else {
            attachTvSurface(tv)
            onReady?.invoke()
        }
    }

    /**
     * Example: loadedUrl is track A and tv is at 90 s on A; warming B gives 0, while reloading A
     * at another quality gives 90000.
     */
    private fun swapStart(player: ExoPlayer, item: YouTubeItem): Long {
        val reuse = player.currentMediaItem?.mediaId == item.url ||
            loadedUrl == null || loadedUrl == item.url
        return if (reuse) player.currentPosition.coerceAtLeast(0L) else 0L
    }

    /**
     * Lazily builds the single hidden player on PlayerManager's shared data source factory; the
     * false flag means it does not handle audio focus.
     */
    private fun warmer(context: Context): ExoPlayer {
        warmer?.let { return it }
        val w = ExoPlayer.Builder(context.applicationContext)
            .setMediaSourceFactory(DefaultMediaSourceFactory(PlayerManager.sharedDataSourceFactory(context)))
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                false
            )
            .build()
        w.volume = 0f
        warmer = w
        return w
    }

    /**
     * Halts any warm-up without releasing the warmer and, unlike finishWarm, removes whichever
     * listener is recorded; each load calls it first.
     */
    private fun stopWarmer() {
        clearWarmTimeout()
        val w = warmer ?: return
        warmListener?.let { runCatching { w.removeListener(it) } }
        warmListener = null
        runCatching {
            w.pause()
            w.stop()
            w.clearMediaItems()
        }
    }

    private fun clearWarmTimeout() {
        warmTimeout?.let { mainHandler.removeCallbacks(it) }
        warmTimeout = null
    }

    /**
     * Used by cancel(): after release the field is nulled, so the next warm-up builds a new
     * player.
     */
    private fun releaseWarmer() {
        stopWarmer()
        runCatching { warmer?.release() }
        warmer = null
    }

    /** Подмена источника на уже живом плеере и запоминание загруженного клипа. */
    private fun applySource(
        context: Context,
        player: ExoPlayer,
        item: YouTubeItem,
        videoUrl: String,
        audioUrl: String?,
        pos: Long,
        play: Boolean,
        quality: String,
        generation: Int
    ) {
        // Apart from cancel() clearing them and handoff updating the quality, the loaded fields
        // change only here, after the generation check.
        if (generation != warmGeneration) return
        setSource(player, context, item, videoUrl, audioUrl, pos)
        player.volume = 1f
        player.playWhenReady = play
        loadedUrl = item.url
        loadedQuality = quality
        loadedStream = videoUrl
        attachTvSurface(player)
    }

    private fun setSource(
        player: ExoPlayer,
        context: Context,
        item: YouTubeItem,
        videoUrl: String,
        audioUrl: String?,
        pos: Long
    ) {
        // Artist falls back to "CymeRo" for an empty uploader name; artwork is set only for a
        // non-blank thumbnail.
        val meta = MediaMetadata.Builder()
            .setTitle(item.title)
            .setDisplayTitle(item.title)
            .setArtist(item.uploaderName.ifEmpty { "CymeRo" })
            .setArtworkUri(item.thumbnail.takeIf { it.isNotBlank() }?.let { Uri.parse(it) })
            .build()

        val dsFactory = PlayerManager.sharedDataSourceFactory(context)
        // Without a separate audio URL, the video URL plays as one progressive stream.
        val mediaSource: MediaSource = if (audioUrl.isNullOrBlank()) {
            ProgressiveMediaSource.Factory(dsFactory).createMediaSource(
                MediaItem.Builder()
                    .setUri(videoUrl)
                    .setMediaId(item.url)
                    .setMediaMetadata(meta)
                    .build()
            )
        } else {
            // mediaId carries the item URL, which handoff, warmThenSwap and swapStart read back
            // through currentMediaItem to tell whether the player already holds this clip.
            val videoSource = ProgressiveMediaSource.Factory(dsFactory).createMediaSource(
                MediaItem.Builder()
                    .setUri(videoUrl)
                    .setMediaId(item.url)
                    .setMediaMetadata(meta)
                    .setMimeType(MimeTypes.VIDEO_MP4)
                    .build()
            )
            val audioSource = ProgressiveMediaSource.Factory(dsFactory).createMediaSource(
                MediaItem.Builder()
                    .setUri(audioUrl)
                    .setMimeType(MimeTypes.AUDIO_AAC)
                    .build()
            )
            // Plays both sources as one timeline, taking video tracks from the first and audio
            // from the second.
            MergingMediaSource(videoSource, audioSource)
        }

        // Setting the source at pos replaces whatever was loaded; prepare() starts buffering from
        // there.
        player.setMediaSource(mediaSource, pos)
        player.prepare()
    }

    /**
     * For "auto", streams with their own audio are preferred and the tallest between 360 and 720
     * wins, else the tallest overall. For a number, an exact height match wins, preferring one
     * with audio; otherwise the closest height wins, the first listed on a tie. Example: target
     * 1080 with 720 and 1440, both 360 away, returns whichever is listed first.
     */
    private fun pickStream(streams: List<VideoStream>, quality: String): VideoStream? {
        // высота кадра из строки разрешения: оставляем только цифры
        fun res(s: VideoStream): Int =
            s.resolution?.replace(Regex("[^0-9]"), "")?.toIntOrNull() ?: 0

        if (streams.isEmpty()) return null
        // Example: "720p" gives 720; "auto" has no digits and gives null.
        val target = quality.replace(Regex("[^0-9]"), "").toIntOrNull()
        if (target == null || target <= 0) {
            // If every stream is video-only, all of them are considered.
            val withAudio = streams.filter { !it.isVideoOnly }.ifEmpty { streams }
            return withAudio.filter { res(it) in 360..720 }.maxByOrNull { res(it) }
                ?: withAudio.maxByOrNull { res(it) }
                ?: withAudio.firstOrNull()
        }

        val exact = streams.filter { res(it) == target }
        if (exact.isNotEmpty()) return preferWithAudio(exact)

        return streams.minByOrNull { abs(res(it) - target) }
    }

    /**
     * Returns null only for an empty list.
     */
    private fun preferWithAudio(list: List<VideoStream>): VideoStream? {
        return list.firstOrNull { !it.isVideoOnly } ?: list.firstOrNull()
    }

    /**
     * Each call is wrapped separately, so a failure to refresh TvClipActivity does not stop the
     * player from being bound to ClipCastController.
     */
    private fun attachTvSurface(player: ExoPlayer) {
        runCatching { TvClipActivity.getInstance()?.refreshClip() }
        runCatching { ClipCastController.bindPlayer(player) }
    }
}
