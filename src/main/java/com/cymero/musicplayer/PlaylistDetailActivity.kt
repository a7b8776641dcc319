/*
 * Shows the tracks of one playlist, either a locally stored one looked up by name or a YouTube
 * playlist fetched by id, together with a mini player bar that follows the shared PlayerManager.
 * onCreate reads the intent extras, binds the views and sets up the save button, then picks local
 * or remote loading. Tapping a track hands the whole list and a start index to PlayerManager, and
 * showMiniPlayer then plays a downloaded file or a fetched stream URL. onResume registers
 * callbacks that repaint the bar and onPause clears them. For YouTube playlists the save button
 * imports or removes a local copy through PlaylistManager.
 */
package com.cymero.musicplayer

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cymero.musicplayer.adapters.YouTubeAdapter
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.network.YouTubeRepository
import com.cymero.musicplayer.utils.PlayerManager
import com.cymero.musicplayer.utils.PlaylistManager
import com.cymero.musicplayer.utils.SwipeToClose
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlaylistDetailActivity : CymeRoActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var playerBottomPanel: LinearLayout
    private lateinit var playerThumbnail: ImageView
    private lateinit var playerTitle: TextView
    private lateinit var playerChannel: TextView
    private lateinit var btnMiniPlay: ImageButton
    private lateinit var btnMiniPrev: ImageButton
    private lateinit var btnMiniNext: ImageButton
    private lateinit var miniProgressBar: ProgressBar
    private lateinit var txtTitle: TextView
    private lateinit var btnSavePlaylist: ImageButton

    /**
     * The running import. toggleSavePlaylist cancels it before starting another, so repeated
     * imports never overlap.
     */
    private var importJob: Job? = null

    private val swipeClose by lazy {
        // Swipe-to-close is only allowed while the track list is scrolled to the top
        SwipeToClose(this, true, true) {
            !::recyclerView.isInitialized || !recyclerView.canScrollVertically(-1)
        }
    }

    /**
     * The pending stream-URL lookup. It is cancelled whenever a new track is prepared, so an older
     * lookup cannot start playback late.
     */
    private var prepareAudioJob: Job? = null

    /**
     * The four current* fields record what the mini player shows. An empty currentUrl means
     * nothing has been shown yet, which blocks opening the full player and lets the playback
     * callback hide the bar.
     */
    private var currentTitle = ""
    private var currentChannel = ""
    private var currentThumbnail = ""
    private var currentUrl = ""
    private var playlistName = ""
    /**
     * This comes from the intent, or setupSaveButton fills it in when a locally stored playlist
     * was imported from YouTube. While it is null, the save-button methods do nothing.
     */
    private var youtubePlaylistId: String? = null
    /**
     * Thumbnail and count extras are only passed on to the import. A blank value means falling
     * back to the first track's thumbnail or to no count.
     */
    private var playlistThumbExtra: String = ""
    private var playlistCountExtra: String = ""
    /**
     * The last non-empty YouTube track list. The import reuses it so it does not fetch the
     * playlist a second time.
     */
    private var loadedYoutubeTracks: List<YouTubeItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_playlist_detail)

        // If the extra is missing, a fixed default name is used. This name is also the key for the
        // local lookups in setupSaveButton and loadTracks.
        playlistName = intent.getStringExtra("PLAYLIST_NAME") ?: "პლეილისტი"
        youtubePlaylistId = intent.getStringExtra("YT_PLAYLIST_ID")
        playlistThumbExtra = intent.getStringExtra("PLAYLIST_THUMBNAIL") ?: ""
        playlistCountExtra = intent.getStringExtra("PLAYLIST_COUNT") ?: ""

        initViews()
        setupListeners()
        txtTitle.text = playlistName
        setupSaveButton()

        // setupSaveButton has already run and may have set youtubePlaylistId from an imported
        // local copy. In that case a playlist opened only by name is loaded through the YouTube
        // path, not through loadTracks.
        if (youtubePlaylistId.isNullOrBlank()) {
            loadTracks(playlistName)
        } else {
            loadYoutubePlaylist(youtubePlaylistId!!)
        }
    }

    override fun onPause() {
        // The listeners set in onResume are dropped again, so the player never holds a closed
        // screen.
        PlayerManager.onPlaybackStateChangeListener = null
        PlayerManager.onTrackChangeListener = null
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The saved state may have changed on another screen, so the tint is recomputed on every
        // resume while the button is shown.
        if (::btnSavePlaylist.isInitialized && btnSavePlaylist.visibility == View.VISIBLE) {
            refreshSaveButtonState()
        }
        // If the player has no item and the bar never showed one, the bar is hidden. While
        // buffering, a spinner shows and play is disabled; otherwise the icon follows isPlaying.
        // runOnUiThread keeps view changes on the main thread whatever thread fires the callback.
        PlayerManager.setOnPlaybackStateChangeListener { isPlaying, playbackState ->
            if (isFinishing || isDestroyed) return@setOnPlaybackStateChangeListener
            runOnUiThread {
                if (PlayerManager.getCurrentItem() == null && currentUrl.isEmpty()) {
                    playerBottomPanel.visibility = View.GONE
                    return@runOnUiThread
                }
                if (playbackState == Player.STATE_BUFFERING || PlayerManager.isBuffering()) {
                    miniProgressBar.visibility = View.VISIBLE
                    btnMiniPlay.isEnabled = false
                } else {
                    miniProgressBar.visibility = View.GONE
                    btnMiniPlay.isEnabled = true
                    updatePlayPauseIcon(isPlaying)
                }
            }
        }

        // The player has already switched tracks, so the bar is only repainted (playDirectly =
        // false) and no new stream lookup starts.
        PlayerManager.setOnTrackChangeListener { item ->
            if (isFinishing || isDestroyed) return@setOnTrackChangeListener
            runOnUiThread {
                showMiniPlayer(
                    title = item.title,
                    channel = item.uploaderName ?: "CymeRo",
                    thumbnailUrl = item.thumbnail ?: "",
                    videoUrl = item.url,
                    playDirectly = false
                )
            }
        }
        // Brings the bar in line with whatever PlayerManager is playing when this screen comes
        // back.
        checkCurrentPlayingState()
    }

    private fun initViews() {
        txtTitle = findViewById(R.id.txtPlaylistDetailTitle)
        btnSavePlaylist = findViewById(R.id.btnSavePlaylist)
        recyclerView = findViewById(R.id.recyclerPlaylistTracks)
        playerBottomPanel = findViewById(R.id.playerBottomPanel)
        playerThumbnail = findViewById(R.id.playerThumbnail)
        playerTitle = findViewById(R.id.playerTitle)
        playerChannel = findViewById(R.id.playerChannel)
        btnMiniPlay = findViewById(R.id.btnPlayPause)
        btnMiniPrev = findViewById(R.id.playerBtnPrev)
        btnMiniNext = findViewById(R.id.playerBtnNext)
        miniProgressBar = findViewById(R.id.miniProgressBar)
    }

    /**
     * With no id from the intent, the button appears only for a local playlist marked imported
     * that has a source id; that id is then adopted as youtubePlaylistId. With an id from the
     * intent, the button is always shown.
     */
    private fun setupSaveButton() {
        val ytId = youtubePlaylistId
        if (ytId.isNullOrBlank()) {
            val local = PlaylistManager.findByName(this, playlistName)
            if (local?.isImported == true && !local.sourcePlaylistId.isNullOrBlank()) {
                youtubePlaylistId = local.sourcePlaylistId
                btnSavePlaylist.visibility = View.VISIBLE
                refreshSaveButtonState()
                btnSavePlaylist.setOnClickListener { toggleSavePlaylist() }
            } else {
                btnSavePlaylist.visibility = View.GONE
            }
            return
        }
        btnSavePlaylist.visibility = View.VISIBLE
        refreshSaveButtonState()
        btnSavePlaylist.setOnClickListener { toggleSavePlaylist() }
    }

    private fun refreshSaveButtonState() {
        val ytId = youtubePlaylistId ?: return
        val saved = PlaylistManager.isYoutubePlaylistSaved(this, ytId)
        // A saved playlist tints the icon with the first ARGB color; otherwise it is opaque white.
        val color = if (saved) 0xFFE53935.toInt() else 0xFFFFFFFF.toInt()
        btnSavePlaylist.setColorFilter(color)
    }

    /**
     * Removing a saved playlist happens at once. Saving runs as a coroutine, and the button stays
     * disabled until the import returns, so repeated taps cannot queue duplicates.
     */
    private fun toggleSavePlaylist() {
        val ytId = youtubePlaylistId ?: return
        if (PlaylistManager.isYoutubePlaylistSaved(this, ytId)) {
            PlaylistManager.removeImportedBySourceId(this, ytId)
            android.widget.Toast.makeText(
                this,
                getString(R.string.playlist_import_removed),
                android.widget.Toast.LENGTH_SHORT
            ).show()
            refreshSaveButtonState()
            return
        }

        importJob?.cancel()
        android.widget.Toast.makeText(
            this,
            getString(R.string.playlist_importing),
            android.widget.Toast.LENGTH_SHORT
        ).show()
        btnSavePlaylist.isEnabled = false
        importJob = lifecycleScope.launch {
            // Tracks already on screen are reused. Otherwise they are fetched on the IO dispatcher
            // and cached in loadedYoutubeTracks.
            val tracks = if (loadedYoutubeTracks.isNotEmpty()) {
                loadedYoutubeTracks
            } else {
                withContext(Dispatchers.IO) {
                    YouTubeRepository.getPlaylistTracks(ytId)
                }.also { loadedYoutubeTracks = it }
            }
            if (isFinishing || isDestroyed) return@launch
            // Thumbnail choice: the extra if it is not blank, else the first track's thumbnail,
            // else null when the list is empty.
            val thumb = playlistThumbExtra.ifBlank { tracks.firstOrNull()?.thumbnail }
            val count = playlistCountExtra.ifBlank { null }
            // The Boolean result only picks which toast to show. In both cases the button is
            // re-enabled and the tint refreshed.
            val ok = PlaylistManager.importYoutubePlaylist(
                this@PlaylistDetailActivity,
                playlistName,
                ytId,
                tracks,
                thumb,
                count
            )
            btnSavePlaylist.isEnabled = true
            if (ok) {
                android.widget.Toast.makeText(
                    this@PlaylistDetailActivity,
                    getString(R.string.playlist_imported),
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            } else {
                android.widget.Toast.makeText(
                    this@PlaylistDetailActivity,
                    getString(R.string.playlist_import_failed),
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
            refreshSaveButtonState()
        }
    }

    private fun setupListeners() {
        // The full player opens only once a track has been shown, and it receives the four
        // current* fields as extras.
        playerBottomPanel.setOnClickListener {
            if (currentUrl.isNotEmpty()) {
                val intent = Intent(this, FullPlayerActivity::class.java).apply {
                    putExtra("VIDEO_TITLE", currentTitle)
                    putExtra("VIDEO_CHANNEL", currentChannel)
                    putExtra("VIDEO_THUMBNAIL", currentThumbnail)
                    putExtra("VIDEO_URL", currentUrl)
                }
                startActivity(intent)
            }
        }
        btnMiniPlay.setOnClickListener {
            val isPlaying = PlayerManager.togglePlayPause(this@PlaylistDetailActivity)
            updatePlayPauseIcon(isPlaying)
        }
        // PlayerManager does the track switch; the bar is updated only when it returns an item, so
        // a null result leaves the bar unchanged.
        btnMiniPrev.setOnClickListener {
            val prevItem = PlayerManager.playPrevious(this@PlaylistDetailActivity)
            if (prevItem != null) {
                showMiniPlayer(
                    title = prevItem.title,
                    channel = prevItem.uploaderName ?: "CymeRo",
                    thumbnailUrl = prevItem.thumbnail ?: "",
                    videoUrl = prevItem.url,
                    playDirectly = false
                )
            }
        }
        btnMiniNext.setOnClickListener {
            val nextItem = PlayerManager.playNext(this@PlaylistDetailActivity)
            if (nextItem != null) {
                showMiniPlayer(
                    title = nextItem.title,
                    channel = nextItem.uploaderName ?: "CymeRo",
                    thumbnailUrl = nextItem.thumbnail ?: "",
                    videoUrl = nextItem.url,
                    playDirectly = false
                )
            }
        }
    }
    private fun checkCurrentPlayingState() {
        val item = PlayerManager.getCurrentItem()
        if (item != null) showMiniPlayer(item.title, item.uploaderName ?: "CymeRo", item.thumbnail ?: "", item.url, playDirectly = false)
        else playerBottomPanel.visibility = View.GONE
    }
    /**
     * An empty adapter is attached first, so the list has an adapter before any data arrives.
     */
    private fun loadYoutubePlaylist(playlistId: String) {
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = YouTubeAdapter(emptyList()) { }

        lifecycleScope.launch {
            // A saved imported copy is matched by source id ignoring case and shown right away.
            // The network result then replaces it only if it is non-empty, so an empty fetch keeps
            // the cached list.
            val saved = PlaylistManager.getPlaylists(this@PlaylistDetailActivity)
                .firstOrNull { it.isImported && it.sourcePlaylistId.equals(playlistId, ignoreCase = true) }
            if (saved != null && saved.tracks.isNotEmpty()) {
                loadedYoutubeTracks = saved.tracks
                bindTrackList(saved.tracks)
            }
            val tracks = YouTubeRepository.getPlaylistTracks(playlistId)
            if (isFinishing || isDestroyed) return@launch
            if (tracks.isNotEmpty()) {
                loadedYoutubeTracks = tracks
                bindTrackList(tracks)
            }
            // The button tint is refreshed once loading finishes.
            refreshSaveButtonState()
        }
    }

    /**
     * The start index is the first track with the tapped URL, and -1 becomes 0. If two entries
     * share a URL, tapping the second still starts at the first.
     */
    private fun bindTrackList(tracks: List<YouTubeItem>) {
        recyclerView.adapter = YouTubeAdapter(
            items = tracks,
            onItemClick = { item ->
                val startIndex = tracks.indexOfFirst { it.url == item.url }.coerceAtLeast(0)
                PlayerManager.setPlaylist(tracks, startIndex)
                showMiniPlayer(item.title, item.uploaderName ?: "CymeRo", item.thumbnail ?: "", item.url, playDirectly = true)
            }
        )
    }
    /**
     * The name match is exact. An unknown name yields an empty list, and the list is not given a
     * delete handler in the YouTube path.
     */
    private fun loadTracks(playlistName: String) {
        val allPlaylists = PlaylistManager.getPlaylists(this)
        val playlist = allPlaylists.find { it.name == playlistName }
        val tracks = playlist?.tracks ?: mutableListOf()
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = YouTubeAdapter(
            items = tracks,
            onItemClick = { item ->
                val startIndex = tracks.indexOfFirst { it.url == item.url }.coerceAtLeast(0)
                PlayerManager.setPlaylist(tracks, startIndex)
                showMiniPlayer(item.title, item.uploaderName ?: "CymeRo", item.thumbnail ?: "", item.url, playDirectly = true)
            },
            onDeleteClick = { itemToRemove ->
                PlaylistManager.removeTrackFromPlaylist(this@PlaylistDetailActivity, playlistName, itemToRemove.url)
                android.widget.Toast.makeText(this@PlaylistDetailActivity, getString(R.string.song_removed_playlist), android.widget.Toast.LENGTH_SHORT).show()
                loadTracks(playlistName)
            }
        )
    }

    /**
     * The new track is stored in the current* fields before anything else, so prepareAndPlayAudio
     * can check for a newer choice. An empty thumbnail falls back to the platform play icon.
     */
    private fun showMiniPlayer(title: String, channel: String, thumbnailUrl: String, videoUrl: String, playDirectly: Boolean = true) {
        if (isFinishing || isDestroyed) return
        currentTitle = title; currentChannel = channel; currentThumbnail = thumbnailUrl; currentUrl = videoUrl
        playerBottomPanel.visibility = View.VISIBLE
        playerTitle.text = title
        playerChannel.text = channel
        if (thumbnailUrl.isNotEmpty()) Glide.with(this).load(thumbnailUrl).centerCrop().into(playerThumbnail)
        else playerThumbnail.setImageResource(android.R.drawable.ic_media_play)
        // Playing a new track resets its position and shows a spinner until audio starts.
        // Otherwise the bar just reflects the player's buffering and playing state.
        if (playDirectly) {
            PlayerManager.resetPositionForNewTrack()
            miniProgressBar.visibility = View.VISIBLE
            btnMiniPlay.isEnabled = false
            prepareAndPlayAudio(videoUrl)
        } else {
            if (PlayerManager.isBuffering()) { miniProgressBar.visibility = View.VISIBLE; btnMiniPlay.isEnabled = false }
            else { miniProgressBar.visibility = View.GONE; btnMiniPlay.isEnabled = true; updatePlayPauseIcon(PlayerManager.isPlaying()) }
        }
    }
    /**
     * The item comes from PlayerManager's current entry, which setPlaylist has just set on a tap,
     * or is built from the current* fields. A downloaded copy, or a URL that is already local,
     * plays at once without any network call.
     */
    private fun prepareAndPlayAudio(videoUrl: String) {
        prepareAudioJob?.cancel()
        val trackItem = PlayerManager.getCurrentItem()
            ?: YouTubeItem(videoUrl, currentTitle, currentChannel, currentThumbnail)
        val local =
            PlayerManager.findExistingLocalUrlIfDownloaded(trackItem) ?: videoUrl.takeIf { PlayerManager.isLocalUrl(it) }
        if (local != null) {
            miniProgressBar.visibility = View.GONE
            btnMiniPlay.isEnabled = true
            PlayerManager.playAudio(this, local)
            updatePlayPauseIcon(true)
            return
        }
        prepareAudioJob = lifecycleScope.launch {
            // The lookup runs off the main thread with a retry count of 3.
            val audioUrl = withContext(Dispatchers.IO) { PlayerManager.fetchStreamUrlWithRetry(videoUrl, 3) }
            if (isFinishing || isDestroyed) return@launch
            // The result is dropped if the user has picked another track meanwhile, so a slow
            // lookup cannot replace newer playback.
            if (currentUrl != videoUrl) return@launch
            withContext(Dispatchers.Main) {
                miniProgressBar.visibility = View.GONE
                btnMiniPlay.isEnabled = true
                // A null or blank stream URL leaves the spinner hidden and play enabled, but
                // nothing plays.
                if (!audioUrl.isNullOrBlank()) {
                    PlayerManager.playAudio(this@PlaylistDetailActivity, audioUrl)
                    updatePlayPauseIcon(true)
                }
            }
        }
    }
    private fun updatePlayPauseIcon(isPlaying: Boolean) {
        if (isPlaying) btnMiniPlay.setImageResource(android.R.drawable.ic_media_pause) else btnMiniPlay.setImageResource(android.R.drawable.ic_media_play)
    }

    /**
     * Every touch goes to the swipe helper first, and normal dispatch still always runs because
     * the helper's return value is not used.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        swipeClose.onTouch(ev)
        return super.dispatchTouchEvent(ev)
    }
}
