/*
 * Runs the app's main screen: a bottom tab bar that swaps tab fragments in one container, a search
 * entry point, and a mini player panel that mirrors and drives the shared PlayerManager. selectTab
 * creates each tab lazily, keeps it in tabFragments and hides or shows it instead of replacing it;
 * the "tab_N" tags let onCreate find the tabs again after restoration. AppConfigManager's
 * full-mode flag decides which buttons are visible and, when off, sends requests for tabs 0 and 3
 * to tab 4, both at start and whenever the listener reports a change. Player callbacks are
 * attached in onResume and cleared in onPause, while showMiniPlayer records the current track and,
 * when asked to play, plays a local file at once or fetches a stream URL in a coroutine.
 */
package com.cymero.musicplayer

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import com.bumptech.glide.Glide
import com.cymero.musicplayer.fragments.DownloadsFragment
import com.cymero.musicplayer.fragments.HistoryFragment
import com.cymero.musicplayer.fragments.HomeFragment
import com.cymero.musicplayer.fragments.LikesFragment
import com.cymero.musicplayer.fragments.PlaylistsFragment
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.utils.AppConfigManager
import com.cymero.musicplayer.utils.CarCastManager
import com.cymero.musicplayer.utils.PlayerManager
import com.cymero.musicplayer.utils.ThemeManager
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : CymeRoActivity() {

	private lateinit var playerBottomPanel: LinearLayout
	private lateinit var playerThumbnail: ImageView
	private lateinit var playerTitle: TextView
	private lateinit var playerChannel: TextView
	internal lateinit var btnMiniPlay: ImageButton
	private lateinit var btnMiniPrev: ImageButton
	private lateinit var btnMiniNext: ImageButton
	internal lateinit var miniProgressBar: ProgressBar
	private lateinit var btnCarWifiMain: ImageButton
	private lateinit var btnHome: ImageButton
	private lateinit var btnLike: ImageButton
	private lateinit var btnPlaylist: ImageButton
	private lateinit var btnTrending: ImageButton
	private lateinit var btnDownload: ImageButton
	private lateinit var btnProfile: ImageButton

	private lateinit var indicatorHome: View
	private lateinit var indicatorLike: View
	private lateinit var indicatorPlaylist: View
	private lateinit var indicatorTrending: View
	private lateinit var indicatorDownload: View
	private lateinit var indicatorProfile: View

	/**
	 * Metadata of the track shown in the mini player. An empty currentUrl means no track is shown;
	 * onResume, the playback listener and openFullPlayer test it, and prepareAndPlayAudio compares
	 * against it to drop a stale fetch result.
	 */
	private var currentTitle = ""
	private var currentChannel = ""
	private var currentThumbnail = ""
	private var currentUrl = ""

	/**
	 * -1 means no tab has been selected yet; refreshTabColors returns early while it is negative,
	 * and featureModeListener then only refreshes colors.
	 */
	private var currentTabIndex = -1
	/**
	 * Tab fragments by index 0..4, filled by selectTab or by the restore loop in onCreate, and
	 * reused so each tab keeps its state while hidden.
	 */
	private val tabFragments = mutableMapOf<Int, Fragment>()

	/**
	 * Called by AppConfigManager when the mode flag changes; views are only touched inside
	 * runOnUiThread. If full mode turns off while tab 0 or 3 is shown, the screen moves to tab 4
	 * because those buttons are now hidden; for example full=false with currentTabIndex=3 calls
	 * selectTab(4). Every other case only recolors the tabs.
	 */
	private val featureModeListener: (Boolean) -> Unit = { full ->
		if (!isFinishing && !isDestroyed) {
			runOnUiThread {
				applyFeatureModeUi()
				// در حالت لایت تب‌های ۰ و ۳ در دسترس نیستند، پس به دانلود میریم
				if (full && (currentTabIndex == 4 || currentTabIndex < 0)) refreshTabColors()
				else {
					if (!full && (currentTabIndex == 0 || currentTabIndex == 3)) {
						selectTab(4)
					} else {
						refreshTabColors()
					}
				}
			}
		}
	}

	/**
	 * The result is ignored; the request is made only from askStartupPermissionsOnce.
	 */
	private val startupPermissionsLauncher = registerForActivityResult(
		ActivityResultContracts.RequestMultiplePermissions()
	) { }

	/**
	 * Takes the SEARCH_QUERY extra from SearchActivity; a missing or blank query does nothing. A
	 * shown and attached home tab searches in place; otherwise selectTab(0) carries the query,
	 * though in light mode selectTab redirects to tab 4 and the query is not used.
	 */
	private val searchLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
		if (result.resultCode == Activity.RESULT_OK) {
			val query: String? = result.data?.getStringExtra("SEARCH_QUERY")?.trim()
			if (!query.isNullOrEmpty()) {
				val existingHome = tabFragments[0] as? HomeFragment
				if (currentTabIndex == 0 && existingHome != null && existingHome.isAdded) {
					existingHome.performSearch(query)
				} else {
					selectTab(0, initialSearchQuery = query)
				}
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		WindowCompat.setDecorFitsSystemWindows(window, false)
		setContentView(R.layout.activity_main)

		// initViews must run first, because setupListeners and setupMiniPlayerGestures read the
		// lateinit view fields.
		initViews()
		setupListeners()
		setupMiniPlayerGestures()

		// Pushes the search header below the status bar and lifts the mini player 8dp above the
		// navigation bar: a bottom inset of 48px at density 2.75 gives 48 + 22 = 70px. Returning
		// CONSUMED keeps the insets from reaching child views.
		androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
			val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

			val header = findViewById<View>(R.id.searchContainer)
			val headerParams = header.layoutParams as ViewGroup.MarginLayoutParams
			headerParams.topMargin = systemBars.top
			header.layoutParams = headerParams

			val playerParams = playerBottomPanel.layoutParams as ViewGroup.MarginLayoutParams
			playerParams.bottomMargin = systemBars.bottom + (8 * resources.displayMetrics.density).toInt()
			playerBottomPanel.layoutParams = playerParams

			// Only side insets become padding; top and bottom are handled by the margins above.
			v.setPadding(systemBars.left, 0, systemBars.right, 0)
			WindowInsetsCompat.CONSUMED
		}

		if (savedInstanceState == null) {
			// On a fresh start applyFeatureModeUi returns the first tab: 0 in full mode, 4
			// otherwise.
			selectTab(applyFeatureModeUi())
			askStartupPermissionsOnce()
			SupportShareHelper.maybeShowLaunchPromo(this)
		} else {
			// Restored tab fragments are tracked again by their "tab_N" tags; the shown one is the current tab.
			for (i in 0..4) supportFragmentManager.findFragmentByTag("tab_$i")?.let { tabFragments[i] = it; if (!it.isHidden) currentTabIndex = i }
			// A restored activity calls no selectTab; the tab colors are refreshed in onResume.
			applyFeatureModeUi()
		}

		// Removed again in onDestroy.
		AppConfigManager.addListener(featureModeListener)
		AppConfigManager.refreshAsync(this)

		// Queued on the decor view so player setup runs after onCreate has returned.
		window.decorView.post {
			try {
				PlayerManager.initPlayer(this@MainActivity)
			} catch (_: Exception) {
			}
		}
	}

	override fun onDestroy() {
		AppConfigManager.removeListener(featureModeListener)
		super.onDestroy()
	}

	override fun onPause() {
		// The player's callbacks are set again on resume; a paused screen lets go of them so a
		// destroyed one is never held.
		PlayerManager.onPlaybackStateChangeListener = null
		PlayerManager.onTrackChangeListener = null
		super.onPause()
	}

	/**
	 * Listeners are rebuilt on each resume because onPause clears them; refreshTabColors here also
	 * covers the restore path, which skips selectTab.
	 */
	override fun onResume() {
		super.onResume()
		SupportShareHelper.onHostResumed(this)
		applyFeatureModeUi()
		refreshTabColors()

		AppConfigManager.refreshAsync(this)
		CarCastManager.updateButtonUI(btnCarWifiMain)

		// The panel is hidden only when the player has no item and no URL is recorded here. While
		// buffering, the spinner shows and the play button is disabled; otherwise the icon follows
		// isPlaying.
		PlayerManager.onPlaybackStateChangeListener = { isPlaying, playbackState ->
			if (!isFinishing && !isDestroyed) {
				runOnUiThread {
					if (PlayerManager.getCurrentItem() == null && currentUrl.isEmpty()) {
						hideMiniPlayer()
					} else {
						val isBusy = playbackState == Player.STATE_BUFFERING || PlayerManager.isBuffering()
						if (isBusy) {
							miniProgressBar.visibility = View.VISIBLE
							btnMiniPlay.isEnabled = false
						} else {
							miniProgressBar.visibility = View.GONE
							btnMiniPlay.isEnabled = true
							updatePlayPauseIcon(isPlaying)
						}
					}
				}
			}
		}

		// Redraws the panel for the new track with playDirectly=false, so no playback is started
		// from here; the finishing check repeats because the activity may end before the posted
		// block runs.
		PlayerManager.onTrackChangeListener = { item ->
			if (!isFinishing && !isDestroyed) {
				runOnUiThread {
					if (!isFinishing && !isDestroyed) {
						showMiniPlayer(item.title, item.uploaderName ?: "CymeRo", item.thumbnail ?: "", item.url, playDirectly = false)
					}
				}
			}
		}

		// Track changes made while this screen was paused had no listener, so the panel is synced
		// with the player here.
		val currentItem = PlayerManager.getCurrentItem()
		if (currentItem != null) {
			showMiniPlayer(currentItem.title, currentItem.uploaderName ?: "CymeRo", currentItem.thumbnail ?: "", currentItem.url, playDirectly = false)
		} else if (currentUrl.isEmpty()) hideMiniPlayer()
	}

	/**
	 * The flag is stored before the request, so the prompt is attempted once while that preference
	 * exists, even if the dialog is dismissed or nothing is needed. API 33 and above asks for
	 * notifications and audio media; API 32 and below asks for storage read.
	 */
	private fun askStartupPermissionsOnce() {
		val prefs = getSharedPreferences(PREFS_GATE, Context.MODE_PRIVATE)
		if (prefs.getBoolean(KEY_STARTUP_PERMS_ASKED, false)) return
		val needed = mutableListOf<String>()
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				needed += Manifest.permission.POST_NOTIFICATIONS
			}
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				needed += Manifest.permission.READ_MEDIA_AUDIO
			}
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				needed += Manifest.permission.READ_EXTERNAL_STORAGE
			}
		}
		prefs.edit().putBoolean(KEY_STARTUP_PERMS_ASKED, true).apply()
		if (needed.isNotEmpty()) startupPermissionsLauncher.launch(needed.toTypedArray())
	}

	private fun initViews() {
		playerBottomPanel = findViewById(R.id.playerBottomPanel)
		playerThumbnail = findViewById(R.id.playerThumbnail)
		playerTitle = findViewById(R.id.playerTitle)
		playerChannel = findViewById(R.id.playerChannel)
		btnMiniPlay = findViewById(R.id.btnPlayPause)
		btnMiniPrev = findViewById(R.id.playerBtnPrev)
		btnMiniNext = findViewById(R.id.playerBtnNext)
		miniProgressBar = findViewById(R.id.miniProgressBar)
		btnCarWifiMain = findViewById(R.id.btnCarWifiMain)
		btnHome = findViewById(R.id.btnFilterHome)
		btnLike = findViewById(R.id.btnFilterLike)
		btnPlaylist = findViewById(R.id.btnFilterPlaylist)
		btnTrending = findViewById(R.id.btnFilterTrending)
		btnDownload = findViewById(R.id.btnFilterDownload)
		btnProfile = findViewById(R.id.btnFilterProfile)

		indicatorHome = findViewById(R.id.indicatorHome)
		indicatorLike = findViewById(R.id.indicatorLike)
		indicatorPlaylist = findViewById(R.id.indicatorPlaylist)
		indicatorTrending = findViewById(R.id.indicatorTrending)
		indicatorDownload = findViewById(R.id.indicatorDownload)
		indicatorProfile = findViewById(R.id.indicatorProfile)
	}

	/**
	 * Returns the tab to open first. Light mode hides the home and trending indicators along with
	 * their buttons; full mode leaves indicator visibility to refreshTabColors.
	 */
	private fun applyFeatureModeUi(): Int {
		val full = AppConfigManager.isFullModeEnabled(this)
		val searchBtn = findViewById<ImageButton>(R.id.btnSearch)
		val moviesBtn = findViewById<ImageButton>(R.id.btnFilterMovies)

		if (full) {
			searchBtn.visibility = View.VISIBLE
			btnHome.visibility = View.VISIBLE
			btnTrending.visibility = View.VISIBLE
			moviesBtn.visibility = View.VISIBLE
			return 0
		} else {
			searchBtn.visibility = View.GONE
			btnHome.visibility = View.GONE
			indicatorHome.visibility = View.GONE
			btnTrending.visibility = View.GONE
			indicatorTrending.visibility = View.GONE
			moviesBtn.visibility = View.GONE
			return 4 // همیشه اول میره تو دانلود
		}
	}

	/**
	 * Search and movies check the mode again at click time, since the flag can change after the
	 * buttons were set up.
	 */
	private fun setupListeners() {
		findViewById<ImageButton>(R.id.btnSearch).setOnClickListener {
			if (!AppConfigManager.isFullModeEnabled(this)) return@setOnClickListener
			searchLauncher.launch(Intent(this, SearchActivity::class.java))
		}

		btnCarWifiMain.setOnClickListener { CarCastManager.connectToCar(this, btnCarWifiMain) }
		// The icon takes the state returned by togglePlayPause.
		btnMiniPlay.setOnClickListener { updatePlayPauseIcon(PlayerManager.togglePlayPause(this)) }
		btnMiniPrev.setOnClickListener { PlayerManager.playPrevious(this) }
		btnMiniNext.setOnClickListener { PlayerManager.playNext(this) }

		btnHome.setOnClickListener {
			// Pressing home while it is shown resets its feed instead of selecting it again.
			if (currentTabIndex == 0) (tabFragments[0] as? HomeFragment)?.resetToHomeFeed() else selectTab(0)
		}
		btnLike.setOnClickListener { selectTab(1) }
		btnPlaylist.setOnClickListener { selectTab(2) }
		btnTrending.setOnClickListener { selectTab(3) }
		btnDownload.setOnClickListener { selectTab(4) }

		findViewById<ImageButton>(R.id.btnFilterMovies).setOnClickListener {
			if (!AppConfigManager.isFullModeEnabled(this)) return@setOnClickListener
			try {
				startActivity(Intent(this, MoviesActivity::class.java))
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
			} catch (e: Exception) {
			}
		}

		btnProfile.setOnClickListener {
			try {
				startActivity(Intent(this, SettingsActivity::class.java))
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
			} catch (e: Exception) {
			}
		}
	}

	/**
	 * Tap or upward fling opens the full player; a horizontal fling dismisses the panel; downward
	 * flings are ignored. Thresholds are in pixels and pixels per second.
	 */
	private fun setupMiniPlayerGestures() {
		val gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
			private val SWIPE_THRESHOLD = 75
			private val SWIPE_VELOCITY_THRESHOLD = 90

			// Returning true from onDown lets the detector receive the rest of the gesture.
			override fun onDown(e: MotionEvent): Boolean = true

			override fun onSingleTapUp(e: MotionEvent): Boolean {
				openFullPlayer()
				return true
			}

			override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
				if (e1 == null) return false
				val diffX = e2.x - e1.x
				val diffY = e2.y - e1.y

				// The larger axis decides the direction: diffX=-120, diffY=30, velocityX=-400
				// slides the panel left by its own width.
				if (abs(diffX) > abs(diffY)) {
					if (abs(diffX) > SWIPE_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
						val targetTranslationX = if (diffX > 0) playerBottomPanel.width.toFloat() else -playerBottomPanel.width.toFloat()
						playerBottomPanel.animate()
							.translationX(targetTranslationX)
							.alpha(0f)
							.setDuration(200)
							.withEndAction {
								// Translation and alpha are reset after the 200ms slide so the
								// next showMiniPlayer starts from the normal position.
								playerBottomPanel.translationX = 0f
								playerBottomPanel.alpha = 1f
								dismissMiniPlayerCompletely()
							}
							.start()
						return true
					}
				} else {
					if (abs(diffY) > SWIPE_THRESHOLD && abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffY < 0) {
							openFullPlayer()
							return true
						}
					}
				}
				return false
			}
		})

		// The same listener sits on the panel and its children so touches on the text or image
		// also reach the detector; returning true consumes every event.
		val touchListener = View.OnTouchListener { _, event -> gestureDetector.onTouchEvent(event); true }
		playerBottomPanel.setOnTouchListener(touchListener)
		playerThumbnail.setOnTouchListener(touchListener)
		playerTitle.setOnTouchListener(touchListener)
		playerChannel.setOnTouchListener(touchListener)
	}

	/**
	 * The pending fetch is cancelled first so a late stream URL cannot start playback; the empty
	 * currentUrl also lets the playback listener hide the panel.
	 */
	private fun dismissMiniPlayerCompletely() {
		prepareAudioJob?.cancel()
		currentUrl = ""
		currentTitle = ""
		currentChannel = ""
		currentThumbnail = ""
		PlayerManager.stopPlayback(this)
		hideMiniPlayer()
	}

	/**
	 * The lateinit check covers calls before initViews. Every icon is set grey and every indicator
	 * gets the accent color (red in the classic theme, else the theme primary); then only the
	 * current tab's indicator is shown and its icon tinted.
	 */
	private fun refreshTabColors() {
		if (currentTabIndex < 0 || !::btnHome.isInitialized) return
		val spec = ThemeManager.getSpec(this)
		val activeIconColor = Color.parseColor("#888888")
		val indicatorColor = if (ThemeManager.isClassic(this)) Color.parseColor("#FF0000") else spec.primary

		btnHome.setColorFilter(activeIconColor); btnLike.setColorFilter(activeIconColor)
		btnPlaylist.setColorFilter(activeIconColor); btnTrending.setColorFilter(activeIconColor)
		btnDownload.setColorFilter(activeIconColor); btnProfile.setColorFilter(activeIconColor)

		indicatorHome.setBackgroundColor(indicatorColor); indicatorLike.setBackgroundColor(indicatorColor)
		indicatorPlaylist.setBackgroundColor(indicatorColor); indicatorTrending.setBackgroundColor(indicatorColor)
		indicatorDownload.setBackgroundColor(indicatorColor); indicatorProfile.setBackgroundColor(indicatorColor)

		indicatorHome.visibility = View.GONE; indicatorLike.visibility = View.GONE
		indicatorPlaylist.visibility = View.GONE; indicatorTrending.visibility = View.GONE
		indicatorDownload.visibility = View.GONE; indicatorProfile.visibility = View.GONE

		when (currentTabIndex) {
			0 -> { btnHome.setColorFilter(indicatorColor); indicatorHome.visibility = View.VISIBLE }
			1 -> { btnLike.setColorFilter(indicatorColor); indicatorLike.visibility = View.VISIBLE }
			2 -> { btnPlaylist.setColorFilter(indicatorColor); indicatorPlaylist.visibility = View.VISIBLE }
			3 -> { btnTrending.setColorFilter(indicatorColor); indicatorTrending.visibility = View.VISIBLE }
			4 -> { btnDownload.setColorFilter(indicatorColor); indicatorDownload.visibility = View.VISIBLE }
			5 -> { btnProfile.setColorFilter(indicatorColor); indicatorProfile.visibility = View.VISIBLE }
		}
	}

	private fun selectTab(index: Int, initialSearchQuery: String? = null) {
		var safeIndex = index
		// In light mode tabs 0 and 3 are unavailable, so any request for them opens tab 4.
		if (!AppConfigManager.isFullModeEnabled(this) && (safeIndex == 0 || safeIndex == 3)) {
			safeIndex = 4 // ریدایرکت به DownloadsFragment
		}
		val oldIndex = currentTabIndex
		currentTabIndex = safeIndex
		// Colors are refreshed from the new index before the fragment transaction runs.
		refreshTabColors()

		val transaction = supportFragmentManager.beginTransaction()
		// The old tab is hidden only if it differs, so selecting the shown tab again just shows
		// it.
		tabFragments[oldIndex]?.let {
			if (it.isAdded && oldIndex != safeIndex) transaction.hide(it)
		}

		val existingFragment = tabFragments[safeIndex]
		if (existingFragment != null && existingFragment.isAdded) {
			// An added home tab runs the query directly; a new one receives it as an argument
			// under ARG_INITIAL_SEARCH_QUERY.
			if (safeIndex == 0 && !initialSearchQuery.isNullOrBlank()) {
				(existingFragment as? HomeFragment)?.performSearch(initialSearchQuery)
			}
			transaction.show(existingFragment)
		} else {
			val newFragment: Fragment = when (safeIndex) {
				0 -> HomeFragment().apply { if (!initialSearchQuery.isNullOrBlank()) { arguments = Bundle().apply { putString(ARG_INITIAL_SEARCH_QUERY, initialSearchQuery) } } }
				1 -> LikesFragment()
				2 -> PlaylistsFragment()
				3 -> HistoryFragment()
				4 -> DownloadsFragment()
				else -> HomeFragment() // Fallback
			}
			tabFragments[safeIndex] = newFragment
			// The "tab_N" tag is what onCreate searches for after restoration.
			transaction.add(R.id.navHostFragment, newFragment, "tab_$safeIndex")
		}

		// Runs synchronously so tabFragments and the fragment manager agree at once, and commits
		// even after state was saved, in which case this change may not be restored.
		transaction.commitNowAllowingStateLoss()
	}

	/**
	 * Does nothing without a current track; the shown metadata is passed as extras.
	 */
	private fun openFullPlayer() {
		if (currentUrl.isNotEmpty()) {
			val intent = Intent(this, FullPlayerActivity::class.java)
			intent.putExtra("VIDEO_TITLE", currentTitle)
			intent.putExtra("VIDEO_CHANNEL", currentChannel)
			intent.putExtra("VIDEO_THUMBNAIL", currentThumbnail)
			intent.putExtra("VIDEO_URL", currentUrl)
			startActivity(intent)
			overridePendingTransition(R.anim.yp_slide_up, android.R.anim.fade_out)
		}
	}

	fun showMiniPlayer(
		title: String,
		channel: String,
		thumbnailUrl: String,
		videoUrl: String,
		playDirectly: Boolean = true
	) {
		if (isFinishing || isDestroyed) return
		currentTitle = title
		currentChannel = channel
		currentThumbnail = thumbnailUrl
		currentUrl = videoUrl
		// Translation and alpha are reset in case a dismiss animation left the panel moved or
		// faded.
		playerBottomPanel.translationX = 0f
		playerBottomPanel.alpha = 1f
		playerBottomPanel.visibility = View.VISIBLE
		playerTitle.text = title
		playerChannel.text = channel
		if (thumbnailUrl.isNotEmpty()) {
			Glide.with(this).load(thumbnailUrl).centerCrop().into(playerThumbnail)
		} else {
			playerThumbnail.setImageResource(android.R.drawable.ic_media_play)
		}

		// With playDirectly the position is reset, and the playlist is replaced by this one item
		// only when the player's current item has another URL, so a track already in the queue
		// keeps its playlist. The spinner stays until prepareAndPlayAudio finishes.
		if (playDirectly) {
			PlayerManager.resetPositionForNewTrack()
			if (PlayerManager.getCurrentItem()?.url != videoUrl) {
				val singleItem = YouTubeItem(videoUrl, title, channel, thumbnailUrl)
				PlayerManager.setPlaylist(listOf(singleItem), 0)
			}
			miniProgressBar.visibility = View.VISIBLE
			btnMiniPlay.isEnabled = false
			prepareAndPlayAudio(videoUrl)
		} else {
			// Without playDirectly only the panel is redrawn and the controls follow the player's
			// state.
			if (PlayerManager.isBuffering()) {
				miniProgressBar.visibility = View.VISIBLE
				btnMiniPlay.isEnabled = false
			} else {
				miniProgressBar.visibility = View.GONE
				btnMiniPlay.isEnabled = true
				updatePlayPauseIcon(PlayerManager.isPlaying())
			}
		}
	}

	/**
	 * At most one outstanding stream fetch; each new request and each dismiss cancels it.
	 */
	private var prepareAudioJob: Job? = null

	/**
	 * A downloaded copy or an already local URL plays at once. Otherwise the stream URL is fetched
	 * on IO with a retry count of 3, and the result is dropped if the activity is closing or
	 * currentUrl changed meanwhile; a blank result clears the spinner but plays nothing.
	 */
	private fun prepareAndPlayAudio(videoUrl: String) {
		prepareAudioJob?.cancel()
		val currentItem = PlayerManager.getCurrentItem() ?: YouTubeItem(videoUrl, currentTitle, currentChannel, currentThumbnail)
		val localTargetUrl = PlayerManager.findExistingLocalUrlIfDownloaded(currentItem)
		if (localTargetUrl != null || PlayerManager.isLocalUrl(videoUrl)) {
			val validUrl = localTargetUrl ?: videoUrl
			miniProgressBar.visibility = View.GONE
			btnMiniPlay.isEnabled = true
			PlayerManager.playAudio(this, validUrl)
			updatePlayPauseIcon(true)
		} else {
			prepareAudioJob = lifecycleScope.launch {
				val streamUrl = withContext(kotlinx.coroutines.Dispatchers.IO) { PlayerManager.fetchStreamUrlWithRetry(videoUrl, 3) }
				if (isFinishing || isDestroyed || currentUrl != videoUrl) return@launch
				withContext(kotlinx.coroutines.Dispatchers.Main) {
					miniProgressBar.visibility = View.GONE
					btnMiniPlay.isEnabled = true
					if (!streamUrl.isNullOrBlank()) {
						PlayerManager.playAudio(this@MainActivity, streamUrl)
						updatePlayPauseIcon(true)
					}
				}
			}
		}
	}

	internal fun updatePlayPauseIcon(isPlaying: Boolean) {
		if (isPlaying) btnMiniPlay.setImageResource(android.R.drawable.ic_media_pause)
		else btnMiniPlay.setImageResource(android.R.drawable.ic_media_play)
	}

	/**
	 * Only hides the panel; recorded metadata and playback are left as they are.
	 */
	fun hideMiniPlayer() { playerBottomPanel.visibility = View.GONE }

	companion object {
		const val ARG_INITIAL_SEARCH_QUERY = "arg_initial_search_query"
		private const val PREFS_GATE = "cymero_gate_prefs"
		/**
		 * Changing this key name makes the startup prompt run again on devices that already stored
		 * the old flag.
		 */
		private const val KEY_STARTUP_PERMS_ASKED = "startup_perms_asked_v2"
	}
}
