/*
 * Drives the full player screen for the single player that PlayerManager owns: it binds views,
 * listeners and media sources to that player but never creates one. Track and playback-state
 * callbacks are set in onResume and refresh the title, cover and buttons. A one-second tick on the
 * main handler moves the seek bars and saves watch progress. A quality choice flows from the
 * button through the quality menu into switchToVideoMode, then finishVideoSwitch and
 * bindVideoSource. videoErrorListener handles a failure by trying the combined stream, then a
 * lower resolution, then audio only.
 */
package com.cymero.musicplayer

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cymero.musicplayer.adapters.PlaylistChoiceAdapter
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.network.YouTubeRepository
import com.cymero.musicplayer.utils.CarCastManager
import com.cymero.musicplayer.utils.DownloadStorageManager
import com.cymero.musicplayer.utils.LikeManager
import com.cymero.musicplayer.utils.PlayerManager
import com.cymero.musicplayer.utils.PlaylistManager
import com.cymero.musicplayer.utils.SleepTimerManager
import com.cymero.musicplayer.utils.ThemeManager
import com.cymero.musicplayer.utils.WatchProgress
import kotlinx.coroutines.launch
import org.schabi.newpipe.extractor.stream.VideoStream

/** The full player: controls for the shared PlayerManager player, audio or video, portrait or fullscreen. */
class FullPlayerActivity : CymeRoActivity() {

    /**
     * Shared by the progress tick, the fullscreen auto-hide and the sleep timer title; onDestroy
     * clears all its callbacks at once.
     */
    val handler = Handler(Looper.getMainLooper())
    var playerView: PlayerView? = null
    var fullPlayerThumbnail: ImageView? = null
    var playerProgressBar: ProgressBar? = null
    var currentItem: YouTubeItem? = null
    /**
     * True while a video source is bound or being bound; the error listener and finishVideoSwitch
     * ignore events while it is false.
     */
    var isVideoMode = false
    /**
     * Holds "auto", "audio" or a resolution label, and is persisted under KEY_QUALITY.
     */
    var preferredQuality = "auto"
    /**
     * The resolution Auto last bound; it appears in the button label and is the ceiling when
     * stepping down after an error.
     */
    var currentAutoResolution = "720p"
    /**
     * Set only for titles opened with WATCH_KIND; it gates both autostart in onCreate and saving
     * watch progress.
     */
    private var watchKind: String? = null
    private var seriesKey = ""
    /**
     * The combined stream to retry once if the bound source fails. Every bind replaces it, and the
     * retry binds with null, so retries cannot loop.
     */
    private var videoFallback: VideoStream? = null
    private var isFullscreen = false
    private val prefs by lazy { getSharedPreferences(PREFS, Context.MODE_PRIVATE) }

    // The player window has its own theme and keeps the media views unpainted.
    override fun shouldApplyAppTheme() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeManager.applyPlayerWindow(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_player)
        ThemeManager.applyPlayerChrome(this)
        playerView = findViewById(R.id.playerView)
        fullPlayerThumbnail = findViewById(R.id.fullPlayerThumbnail)
        playerProgressBar = findViewById(R.id.playerProgressBar)
        preferredQuality = prefs.getString(KEY_QUALITY, "auto") ?: "auto"
        watchKind = intent.getStringExtra("WATCH_KIND")
        seriesKey = intent.getStringExtra("SERIES_KEY").orEmpty()
        // The item PlayerManager is already playing wins; intent extras build an item only when
        // there is none, with blank strings for absent extras.
        showItem(PlayerManager.getCurrentItem() ?: YouTubeItem(
            intent.getStringExtra("VIDEO_URL").orEmpty(), intent.getStringExtra("VIDEO_TITLE").orEmpty(),
            intent.getStringExtra("VIDEO_CHANNEL").orEmpty(), intent.getStringExtra("VIDEO_THUMBNAIL").orEmpty()))
        // The shared player may be null, so every use below is null-safe.
        val player = PlayerManager.getRawExoPlayer(this)
        playerView?.player = player
        // Video that played on while this screen was closed shows again, not the cover.
        if (PlayerManager.isVideoPlaybackActive()) {
            isVideoMode = true
            playerView?.visibility = View.VISIBLE
            fullPlayerThumbnail?.visibility = View.GONE
        }
        player?.addListener(videoErrorListener)
        bindControls()
        // Movies and series only set the queue: playback starts here, where it last stopped.
        if (watchKind != null) {
            player?.playWhenReady = true
            // RESUME_MS defaults to 0, so a title with no saved position starts from the
            // beginning; an "audio" preference goes straight to audio mode.
            applyPreferredQualityForCurrentTrack(intent.getLongExtra("RESUME_MS", 0L))
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume replaces the earlier listeners; a track change in video mode reloads the
        // preferred quality from position 0.
        PlayerManager.setOnTrackChangeListener { item ->
            if (isFinishing || isDestroyed) return@setOnTrackChangeListener
            runOnUiThread {
                showItem(item)
                if (isVideoMode) applyPreferredQualityForCurrentTrack(0L)
            }
        }
        PlayerManager.setOnPlaybackStateChangeListener { playing, state ->
            if (isFinishing || isDestroyed) return@setOnPlaybackStateChangeListener
            runOnUiThread {
                showPlaying(playing)
                // The spinner follows only the buffering state.
                playerProgressBar?.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
            }
        }
        SleepTimerManager.setOnTimerTickListener { active, remaining ->
            findViewById<TextView>(R.id.txtSleepTimerCountdown).apply {
                visibility = if (active) View.VISIBLE else View.GONE
                text = remaining
            }
        }
        // A track that changed while this screen was not resumed is shown now; an unchanged URL
        // skips reloading the title and cover.
        PlayerManager.getCurrentItem()?.let { if (it.url != currentItem?.url) showItem(it) }
        showPlaying(PlayerManager.isPlaying())
        CarCastManager.updateButtonUI(findViewById(R.id.btnCarWifiPlayer))
        // Starts the one-second tick, which onPause removes, so only one chain runs at a time.
        handler.post(progressTick)
    }

    override fun onPause() {
        handler.removeCallbacks(progressTick)
        // Saves once more on leaving, since the tick has stopped.
        saveWatchProgress()
        super.onPause()
    }

    override fun onDestroy() {
        // A null token removes every pending runnable, so the auto-hide and tick cannot touch
        // views after destruction.
        handler.removeCallbacksAndMessages(null)
        SleepTimerManager.setOnTimerTickListener(null)
        // The shared player outlives this screen, so its listener and view binding are detached to
        // stop callbacks into a destroyed activity.
        PlayerManager.getRawExoPlayer(this)?.removeListener(videoErrorListener)
        playerView?.player = null
        super.onDestroy()
    }

    private fun bindControls() {
        // togglePlayPause returns the new state, which updates both icons at once.
        onClick(R.id.fullPlayerBtnPlayPause, R.id.btnPlayPauseLandscape) { showPlaying(PlayerManager.togglePlayPause(this)) }
        onClick(R.id.fullPlayerBtnPrev, R.id.btnPrevLandscape) { PlayerManager.playPrevious(this) }
        onClick(R.id.fullPlayerBtnNext, R.id.btnNextLandscape) { PlayerManager.playNext(this) }
        // Rewind clamps at zero: at 4 s it seeks to 0 rather than -6 s.
        onClick(R.id.btnRewind) { PlayerManager.seekTo((PlayerManager.getCurrentPosition() - SKIP_MS).coerceAtLeast(0L)) }
        onClick(R.id.btnForward) { PlayerManager.seekTo(PlayerManager.getCurrentPosition() + SKIP_MS) }
        onClick(R.id.btnShuffle, R.id.btnShuffleLandscape) { PlayerManager.setShuffle(this, !PlayerManager.isShuffleEnabled()); updateToggles() }
        onClick(R.id.btnRepeat, R.id.btnRepeatLandscape) { PlayerManager.setRepeat(this, !PlayerManager.isRepeatEnabled()); updateToggles() }
        onClick(R.id.btnLike, R.id.btnLikeLandscape) { currentItem?.let { LikeManager.toggleLike(this, it) }; updateToggles() }
        onClick(R.id.btnAddPlaylist, R.id.btnAddPlaylistLandscape) { showAddToPlaylistDialog() }
        onClick(R.id.btnDownload, R.id.btnDownloadLandscape) { showDownloadDialog() }
        onClick(R.id.btnShare, R.id.btnShareLandscape) {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, currentItem?.url)
            startActivity(Intent.createChooser(send, null))
        }
        onClick(R.id.btnVideoToggle, R.id.btnVideoToggleLandscape) { v ->
            currentItem?.let { lifecycleScope.launch { loadQualityOptions(it.url, v) } }
        }
        onClick(R.id.btnFullscreen) { setFullscreen(true) }
        onClick(R.id.btnExitFullscreen) { setFullscreen(false) }
        onClick(R.id.btnSleepTimer) { showSleepTimerDialog() }
        onClick(R.id.btnCarWifiPlayer) { CarCastManager.connectToCar(this, it as ImageView) }
        // The empty action still runs resetHideControlsTimer through onClick, so tapping the video
        // brings the fullscreen controls back.
        onClick(R.id.playerContainer) { }
        val seekListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(bar: SeekBar) {}
            // Seeking happens only on release; progress changes during the drag are ignored.
            override fun onStopTrackingTouch(bar: SeekBar) { PlayerManager.seekTo(bar.progress.toLong()) }
        }
        seekBars().forEach { it.setOnSeekBarChangeListener(seekListener) }
    }

    /** Every tap also brings the fullscreen controls back for a while. */
    private fun onClick(vararg ids: Int, action: (View) -> Unit) = ids.forEach { id ->
        findViewById<View>(id).setOnClickListener { resetHideControlsTimer(); action(it) }
    }

    private fun seekBars() = listOf(findViewById<SeekBar>(R.id.playerSeekBar), findViewById(R.id.playerSeekBarLandscape))

    private val progressTick = object : Runnable {
        override fun run() {
            val pos = PlayerManager.getCurrentPosition()
            val dur = PlayerManager.getDuration()
            // Pressed bars are skipped so the tick does not pull the thumb from under the finger.
            // Values are milliseconds; for example, 95000 shows as 01:35.
            seekBars().filter { !it.isPressed }.forEach { it.max = dur.toInt(); it.progress = pos.toInt() }
            listOf(R.id.txtCurrentTime, R.id.txtCurrentTimeLandscape).forEach { findViewById<TextView>(it).text = DateUtils.formatElapsedTime(pos / 1000) }
            listOf(R.id.txtTotalTime, R.id.txtTotalTimeLandscape).forEach { findViewById<TextView>(it).text = DateUtils.formatElapsedTime(dur / 1000) }
            // Progress is saved every second, but only for movies and series.
            saveWatchProgress()
            handler.postDelayed(this, 1000L)
        }
    }

    private fun saveWatchProgress() {
        val item = currentItem ?: return
        // The series key is stored with the position so the title can resume later.
        if (watchKind != null) WatchProgress.save(this, item.url, PlayerManager.getCurrentPosition(), PlayerManager.getDuration(), seriesKey)
    }

    private fun showItem(item: YouTubeItem) {
        currentItem = item
        listOf(R.id.fullPlayerTitle, R.id.landscapeTitle).forEach { findViewById<TextView>(it).text = item.title }
        findViewById<TextView>(R.id.fullPlayerChannel).text = item.uploaderName
        // A blank thumbnail leaves the previous cover in place.
        fullPlayerThumbnail?.let { if (item.thumbnail.isNotBlank()) Glide.with(this).load(item.thumbnail).centerCrop().into(it) }
        updateToggles()
        updateDownloadButtonUI()
    }

    private fun showPlaying(playing: Boolean) = listOf(R.id.fullPlayerBtnPlayPause, R.id.btnPlayPauseLandscape).forEach {
        findViewById<ImageButton>(it).setImageResource(if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
    }

    private fun updateToggles() {
        // With no current item, the like button shows as not liked.
        val liked = currentItem?.let { LikeManager.isLiked(this, it) } == true
        mapOf(R.id.btnShuffle to PlayerManager.isShuffleEnabled(), R.id.btnShuffleLandscape to PlayerManager.isShuffleEnabled(),
            R.id.btnRepeat to PlayerManager.isRepeatEnabled(), R.id.btnRepeatLandscape to PlayerManager.isRepeatEnabled(),
            R.id.btnLike to liked, R.id.btnLikeLandscape to liked
        ).forEach { (id, on) -> findViewById<View>(id).apply { isSelected = on; alpha = if (on) 1f else 0.4f } }
    }

    fun updateDownloadButtonUI() {
        val item = currentItem ?: return
        // Counts as saved when a local file exists and also while a download of the same URL is
        // still running.
        val saved = PlayerManager.findExistingLocalUrlIfDownloaded(item) != null ||
            DownloadStorageManager.activeDownloads.values.any { it.item.url == item.url }
        listOf(R.id.btnDownload, R.id.btnDownloadLandscape).forEach {
            findViewById<ImageButton>(it).setImageResource(if (saved) R.drawable.ic_download_done else R.drawable.ic_download)
        }
    }

    private fun setFullscreen(on: Boolean) {
        isFullscreen = on
        // Leaving fullscreen locks to portrait rather than returning to free rotation.
        requestedOrientation = if (on) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        listOf(R.id.headerLayout, R.id.metaInfoLayout, R.id.seekBarLayout, R.id.bottomControlLayout, R.id.actionButtonsLayout)
            .forEach { findViewById<View>(it).visibility = if (on) View.GONE else View.VISIBLE }
        resetHideControlsTimer()
    }

    private val hideControls = Runnable { findViewById<View>(R.id.landscapeOverlayContainer).visibility = View.GONE }

    /** Shows the fullscreen controls and hides them again after a few seconds without a tap. */
    fun resetHideControlsTimer() {
        // Removing the pending hide first makes each tap restart the four-second countdown instead
        // of stacking a second one.
        handler.removeCallbacks(hideControls)
        // Outside fullscreen the overlay is always hidden and no timer is posted.
        findViewById<View>(R.id.landscapeOverlayContainer).visibility = if (isFullscreen) View.VISIBLE else View.GONE
        if (isFullscreen) handler.postDelayed(hideControls, 4000L)
    }

    /** While a clip plays on the TV the phone shows the cover. */
    fun showCastPhone() = applyAudioModeUi(null, 0L, false)

    fun savePreferredQuality(quality: String) {
        preferredQuality = quality
        // The field changes first so the new choice takes effect at once; apply writes to disk
        // asynchronously.
        prefs.edit().putString(KEY_QUALITY, quality).apply()
    }

    fun updateQualityButtonLabel(quality: String) {
        val label = when (quality) {
            "audio" -> getString(R.string.audio_only)
            "auto" -> "Auto ($currentAutoResolution)"
            else -> quality
        }
        listOf(R.id.btnVideoToggle, R.id.btnVideoToggleLandscape).forEach { findViewById<TextView>(it).text = label }
    }

    /** The label names the stream being bound; under Auto its resolution is the auto one. */
    fun showBoundQuality(stream: VideoStream) {
        // Under Auto the bound resolution is remembered, so binding 480p shows "Auto (480p)".
        if (preferredQuality == "auto") currentAutoResolution = stream.resolution
        updateQualityButtonLabel(if (preferredQuality == "auto") "auto" else stream.resolution)
    }

    /** The tallest resolution up to 720p (480p on a slow network), else the smallest there is. */
    fun determineAutoResolution(streams: List<VideoStream>): String {
        // Example: heights 1080, 720 and 360 with cap 720 give "720p". Only 1080 gives "1080p",
        // the smallest there is. With no parseable height the result is "360p".
        val cap = if (PlayerManager.isLowBandwidthNetwork(this)) 480 else 720
        val heights = streams.map { extractHeight(it.resolution) }.filter { it > 0 }
        return "${heights.filter { it <= cap }.maxOrNull() ?: heights.minOrNull() ?: 360}p"
    }

    /** A stream of that resolution, one that carries its own sound first. */
    fun pickBestStreamForResolution(streams: List<VideoStream>, resolution: String): VideoStream? {
        val height = extractHeight(resolution)
        // Matches the exact label or an equal parsed height above zero. sortedBy puts false before
        // true, so streams with sound come first and ties keep their order.
        return streams.filter { it.resolution == resolution || (height > 0 && extractHeight(it.resolution) == height) }
            .sortedBy { it.isVideoOnly }.firstOrNull()
    }

    fun showQualityMenuOnMain(distinctStreams: List<VideoStream>, rawStreams: List<VideoStream>, anchor: View) =
        showQualityMenu(this, anchor, distinctStreams, rawStreams)

    fun applyPreferredQualityForCurrentTrack(posToSeek: Long) {
        val item = currentItem ?: return
        // The audio preference skips all stream loading.
        if (preferredQuality == "audio") return switchToAudioMode(posToSeek)
        isVideoMode = true
        // The spinner stays until a stream is bound; loadPreferredQuality does the loading.
        playerProgressBar?.visibility = View.VISIBLE
        lifecycleScope.launch { loadPreferredQuality(item.url, preferredQuality, posToSeek) }
    }

    fun switchToAudioMode(posToSeek: Long) {
        val url = currentItem?.url ?: return
        // Read before video mode is cleared, so audio resumes playing only if playback was wanted.
        val wasPlaying = PlayerManager.getRawExoPlayer(this)?.playWhenReady == true
        isVideoMode = false
        PlayerManager.clearVideoMode()
        updateQualityButtonLabel("audio")
        lifecycleScope.launch { switchToAudioModeAsync(url, posToSeek, wasPlaying) }
    }

    fun switchToVideoMode(stream: VideoStream, posToSeek: Long, rawStreams: List<VideoStream>) {
        val item = currentItem ?: return
        val player = PlayerManager.getRawExoPlayer(this) ?: return
        val shouldPlay = player.playWhenReady
        isVideoMode = true
        showBoundQuality(stream)
        playerProgressBar?.visibility = View.VISIBLE
        // PlayerManager is told which URL is switching before the asynchronous audio lookup
        // begins.
        PlayerManager.beginVideoSwitch(item.url)
        // A stream with its own sound plays alone; a video-only one takes the audio stream, with
        // the tallest combined stream kept in case that fails.
        val combined = if (stream.isVideoOnly) rawStreams.filter { !it.isVideoOnly }.maxByOrNull { extractHeight(it.resolution) } else stream
        lifecycleScope.launch {
            // Only video-only streams need an audio lookup. A null result for a stream with sound
            // sends it down finishVideoSwitch's combined path, and that function rechecks mode and
            // track after the wait.
            val audioUrl = if (stream.isVideoOnly) YouTubeRepository.getAudioStreamUrl(item.url) else null
            finishVideoSwitch(item, audioUrl, combined, player, posToSeek, shouldPlay, stream.content)
        }
    }

    fun bindVideoSource(player: ExoPlayer, item: YouTubeItem, videoUrl: String, audioUrl: String?, posToSeek: Long, shouldPlay: Boolean, fallback: VideoStream?) {
        // This fallback belongs to this exact bind; the error listener reads it on failure.
        videoFallback = fallback
        val factory = DefaultMediaSourceFactory(PlayerManager.sharedDataSourceFactory(this))
        val video = factory.createMediaSource(
            MediaItem.Builder().setUri(videoUrl).setMediaId(item.url).setMediaMetadata(PlayerManager.createMediaMetadata(item)).build())
        // With an audio URL, the two sources merge into one. The start position is passed with the
        // source, so no separate seek is needed.
        player.setMediaSource(if (audioUrl == null) video else MergingMediaSource(video, factory.createMediaSource(MediaItem.fromUri(audioUrl))), posToSeek)
        player.prepare()
        // The previous play or pause state is kept rather than forcing playback.
        player.playWhenReady = shouldPlay
        playerView?.visibility = View.VISIBLE
        fullPlayerThumbnail?.visibility = View.GONE
    }

    /** A failed video source falls back to its combined stream, then to a lower auto resolution, then to audio. */
    private val videoErrorListener = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            val item = currentItem ?: return
            // Errors outside video mode are ignored here.
            if (!isVideoMode) return
            val pos = PlayerManager.getCurrentPosition()
            val fallback = videoFallback
            val player = PlayerManager.getRawExoPlayer(this@FullPlayerActivity) ?: return
            // The retry binds with a null fallback, so a second error on it moves to stepping
            // down.
            if (fallback != null) { showBoundQuality(fallback); bindVideoSource(player, item, fallback.content, null, pos, true, null) }
            else stepDownAutoResolution(item, pos)
        }
    }

    private fun stepDownAutoResolution(item: YouTubeItem, pos: Long) = lifecycleScope.launch {
        val streams = fetchVideoStreams(item.url)
        // Keeps streams strictly below the current auto height and takes the tallest. From 720p
        // with 1080, 480 and 360 available, 480p is chosen.
        val lower = streams.filter { extractHeight(it.resolution) in 1 until extractHeight(currentAutoResolution) }
            .maxByOrNull { extractHeight(it.resolution) }
        // A fixed quality, no lower stream, or a track change since the error all end in audio
        // mode at the saved position.
        if (preferredQuality != "auto" || lower == null || currentItem?.url != item.url) return@launch switchToAudioMode(pos)
        currentAutoResolution = lower.resolution
        switchToVideoMode(lower, pos, streams)
    }

    suspend fun searchYouTubeUrlByTitle(title: String): String? =
        YouTubeRepository.searchMusic(title, this).firstOrNull { !it.isPlaylist }?.url

    private fun showDownloadDialog() {
        val item = currentItem ?: return
        val density = resources.displayMetrics.density
        val dialog = BottomSheetDialog(this)
        val loadingBar = ProgressBar(this)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // 16 dp in pixels.
            val pad = (16 * density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        // Hidden until loadDownloadOptions fills it; the progress bar shows in the meantime.
        val scroll = ScrollView(this).apply { visibility = View.GONE; addView(content) }
        dialog.setContentView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(loadingBar); addView(scroll) })
        dialog.show()
        lifecycleScope.launch { loadDownloadOptions(item, this@FullPlayerActivity, loadingBar, scroll, content, density, dialog) }
    }

    private fun showAddToPlaylistDialog() {
        val item = currentItem ?: return
        val view = layoutInflater.inflate(R.layout.dialog_add_to_playlist, null)
        val dialog = AlertDialog.Builder(this).setTitle(R.string.playlist_add).setView(view)
            .setNegativeButton(R.string.action_cancel, null).show()
        view.findViewById<RecyclerView>(R.id.recyclerPlaylists).apply {
            layoutManager = LinearLayoutManager(this@FullPlayerActivity)
            // Only the first list of the grouped playlists is offered.
            adapter = PlaylistChoiceAdapter(PlaylistManager.getPlaylistsGrouped(this@FullPlayerActivity).first) {
                PlaylistManager.addTrackToPlaylist(this@FullPlayerActivity, it.name, item)
                dialog.dismiss()
            }
        }
        view.findViewById<View>(R.id.layoutCreatePlaylist).setOnClickListener {
            val input = EditText(this).apply { setHint(R.string.playlist_title) }
            AlertDialog.Builder(this).setTitle(R.string.playlist_create).setView(input)
                .setPositiveButton(R.string.action_create) { _, _ ->
                    val name = input.text.toString().trim()
                    // A blank name creates nothing but still closes the outer dialog.
                    if (name.isNotEmpty()) {
                        PlaylistManager.createPlaylist(this, name)
                        PlaylistManager.addTrackToPlaylist(this, name, item)
                    }
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.action_cancel, null).show()
        }
    }

    /** Durations offered as mm:ss; the title counts down while the dialog is open. */
    private fun showSleepTimerDialog() {
        val minutes = intArrayOf(15, 30, 45, 60, 90)
        val dialog = AlertDialog.Builder(this).setTitle(buildSleepTimerTitle())
            .setItems(minutes.map { DateUtils.formatElapsedTime(it * 60L) }.toTypedArray()) { _, which ->
                SleepTimerManager.startTimer(this, minutes[which]) { showPlaying(false) }
            }
            .setNegativeButton(R.string.action_cancel) { _, _ -> SleepTimerManager.cancelTimer() }
            .show()
        // The runnable gets the dialog so it can refresh the title while the dialog is open.
        handler.post(SleepTimerTitleUpdateRunnable(dialog, this))
    }

    companion object {
        private const val PREFS = "player_prefs"
        private const val KEY_QUALITY = "preferred_quality"
        /**
         * Used as ten seconds both ways by rewind and forward.
         */
        private const val SKIP_MS = 10_000L
    }
}

/** The sleep timer's remaining time, for the dialog title. */
internal fun buildSleepTimerTitle(): String = "⏱ ${SleepTimerManager.getRemainingTimeFormatted()}".trim()
