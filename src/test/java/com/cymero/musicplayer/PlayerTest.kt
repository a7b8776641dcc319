/*
 * Tests of the shared PlayerManager and its screens cover the mini player in MainActivity, the
 * controls of FullPlayerActivity, the quality menu, the sleep timer, watch progress and control
 * through the media session service, plus one check of DownloaderImpl's headers. Each test starts
 * from a reset player singleton, and play starts a queue with repeat on by default so that the
 * short test tracks keep playing. ExoPlayer works on its own threads while the main looper is
 * paused, so state is checked by polling with waitFor. After each test, playback is stopped and
 * the looper is idled several times so that late session events arrive before teardown.
 */
package com.cymero.musicplayer

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.recyclerview.widget.RecyclerView
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.utils.DownloaderImpl
import com.cymero.musicplayer.utils.HistoryManager
import com.cymero.musicplayer.utils.LikeManager
import com.cymero.musicplayer.utils.PlayerManager
import com.cymero.musicplayer.utils.PlaylistManager
import com.cymero.musicplayer.utils.SleepTimerManager
import com.cymero.musicplayer.utils.WatchProgress
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.schabi.newpipe.extractor.downloader.Request
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    companion object {
        /**
         * The content server runs for the whole class.
         */
        @BeforeClass @JvmStatic fun start() { ContentServer.start(); ContentServer.configureApp() }
        @AfterClass @JvmStatic fun stop() = ContentServer.stop()
    }

    /**
     * Read afresh on each use, so it always returns the current test's Application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * The two tracks form the default queue, and tests compare the current item against them by
     * equality.
     */
    private val tracks = listOf(
        YouTubeItem("https://www.youtube.com/watch?v=rapTrap0001", "Concrete Nights - Trap Rap", "Lowline Records", ""),
        YouTubeItem("https://www.youtube.com/watch?v=rapFree0001", "Midnight Freestyle - Rap Official Audio", "Lowline Records", ""),
    )

    @Before
    fun freshPlayer() {
        // Each test starts with a new player and session service, as a new process would.
        PlayerManager.baseExoPlayer?.stop()
        PlayerManager.baseExoPlayer = null
        PlayerManager.appContext = null
        Host.runBoundServices(app)
        // Stopping playback and cancelling the timer leaves no queue or countdown from an earlier
        // test.
        PlayerManager.stopPlayback(app)
        SleepTimerManager.cancelTimer()
    }

    /** The player outlives the test: it stops, and its session's last events arrive, before the test ends. */
    @After
    fun stopPlayer() {
        PlayerManager.stopPlayback(app)
        // Ten rounds of idling with 20 ms sleeps give the player's threads time to post their last
        // callbacks.
        repeat(10) { idle(); Thread.sleep(20) }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Playback runs on the player's own threads: the main looper idles while real time passes. */
    private fun waitFor(what: () -> Boolean) = com.cymero.musicplayer.waitFor(1200, Duration.ofMillis(25), what)

    /** The test tracks are seconds long: with repeat on, a track plays on until skipped. */
    private fun play(queue: List<YouTubeItem> = tracks, repeat: Boolean = true) {
        // Repeat is set before the queue starts, so it is in force for the first track.
        PlayerManager.setRepeat(app, repeat)
        PlayerManager.playItemFromPlaylist(app, queue, 0)
        // Returns only once the player reports it is playing.
        waitFor { PlayerManager.isPlaying() }
    }

    /**
     * Builds the intent a list tap would send, from the current item, so a track must already be
     * set; extras adds more and setup resumes the activity.
     */
    private fun fullPlayer(extras: Intent.() -> Unit = {}): ActivityController<FullPlayerActivity> {
        val item = PlayerManager.getCurrentItem()!!
        val intent = Intent(app, FullPlayerActivity::class.java).putExtra("VIDEO_TITLE", item.title)
            .putExtra("VIDEO_CHANNEL", item.uploaderName).putExtra("VIDEO_THUMBNAIL", item.thumbnail)
            .putExtra("VIDEO_URL", item.url).apply(extras)
        return Robolectric.buildActivity(FullPlayerActivity::class.java, intent).setup()
    }

    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()

    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun aTrackFromAListPlaysInTheMiniPlayerAndOpensTheFullPlayer() {
        PlayerManager.setRepeat(app, true)
        // The likes are added in reverse, and row 0 is expected to be tracks[0], so the list shows
        // the latest like first.
        tracks.reversed().forEach { LikeManager.toggleLike(app, it) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.click(R.id.btnFilterLike)
        idle()
        // Only the tab just opened is visible, which single enforces.
        val list = main.supportFragmentManager.fragments.single { it.isVisible }.requireView().findViewById<RecyclerView>(R.id.recyclerHome)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        // The mini player's title is set as soon as the row is clicked, before playback starts.
        assertEquals(tracks[0].title, main.text(R.id.playerTitle))
        // The mini player's progress bar is hidden once playback has started.
        waitFor { PlayerManager.isPlaying() && main.findViewById<View>(R.id.miniProgressBar)!!.visibility == View.GONE }
        // A few seconds into the track it is in the history the History tab shows.
        waitFor {
            // Every check advances three seconds of looper time, which drives the timers that
            // write history.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            HistoryManager.getTrackHistory(app).firstOrNull()?.url == tracks[0].url
        }

        val panel = main.findViewById<View>(R.id.playerBottomPanel)!!
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same point, 50 ms apart, form a tap that opens the full player.
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20f, 20f, 0))
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(FullPlayerActivity::class.java.name, opened.component!!.className)
        assertEquals(tracks[0].url, opened.getStringExtra("VIDEO_URL"))
    }

    @Test
    fun theMiniPlayerPlaysPausesAndSkips() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        play()
        main.click(R.id.btnPlayPause)
        waitFor { !PlayerManager.isPlaying() }
        main.click(R.id.btnPlayPause)
        waitFor { PlayerManager.isPlaying() }
        main.click(R.id.playerBtnNext)
        waitFor { PlayerManager.isPlaying() && main.text(R.id.playerTitle) == tracks[1].title }
        main.click(R.id.playerBtnPrev)
        waitFor { PlayerManager.isPlaying() && main.text(R.id.playerTitle) == tracks[0].title }

        // A quick horizontal swipe slides the mini player away and stops playback.
        val panel = main.findViewById<View>(R.id.playerBottomPanel)!!
        val t = SystemClock.uptimeMillis()
        // The finger moves from x 20 to 300 in 80 ms, a 280 pixel horizontal fling, with events 40
        // ms apart.
        listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 160f, MotionEvent.ACTION_UP to 300f).forEachIndexed { i, (action, x) ->
            panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 40L * i, action, x, 20f, 0))
        }
        // The swipe both hides the panel and clears the current item.
        waitFor { panel.visibility == View.GONE && PlayerManager.getCurrentItem() == null }
    }

    @Test
    fun theQueueGoesOnWhenATrackEndsAndRepeatPlaysItAgain() {
        // With repeat off, the queue moves on to tracks[1] when the first track ends.
        play(repeat = false)
        waitFor { PlayerManager.getCurrentItem() == tracks[1] }
        PlayerManager.setRepeat(app, true)
        var ended = false
        waitFor {
            val pos = PlayerManager.getCurrentPosition()
            // ended is latched once the position has passed 5 s, because the sampling may miss the
            // exact moment the track restarts.
            ended = ended || pos > 5000
            // A position back under 1 s while playing means the track has started again.
            ended && pos < 1000 && PlayerManager.isPlaying()
        }
        // The current item is still tracks[1], so repeat replays the same track rather than moving
        // on through the queue.
        assertEquals(tracks[1], PlayerManager.getCurrentItem())
    }

    @Test
    fun anExtractorRequestKeepsItsOwnUserAgent() {
        // Binding to loopback on port 0 lets the system choose a free port.
        val echo = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        echo.createContext("/") { ex ->
            val body = ex.requestHeaders["User-Agent"].toString().toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        echo.start()
        try {
            val request = Request("GET", "http://127.0.0.1:${echo.address.port}/", mapOf("User-Agent" to listOf("ClientApp/1.0")), null)
            // A body equal to the echo proves the request was sent with its own User-Agent header.
            assertEquals("[ClientApp/1.0]", DownloaderImpl.getInstance().execute(request).body)
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            echo.stop(0)
        }
    }

    @Test
    fun theFullPlayerButtonsDriveThePlayer() {
        play()
        val player = fullPlayer().get()
        assertEquals(tracks[0].title, player.text(R.id.fullPlayerTitle))

        player.click(R.id.fullPlayerBtnPlayPause)
        waitFor { !PlayerManager.isPlaying() }
        val bar = player.findViewById<SeekBar>(R.id.playerSeekBar)!!
        // The bar's max follows the track's duration; waiting until it passes 4000 keeps the later
        // seek to 4000 inside the track.
        waitFor { bar.max > 4000 }
        // In audio mode the cover lies above the black video host, and the seven controls fit the screen's width.
        val area = player.findViewById<ViewGroup>(R.id.playerContainer)!!
        // Children are compared in the order they are drawn, so the thumbnail's higher index puts
        // it above the video host.
        val shown = (0 until area.childCount).map(area::getChildAt).filter { it.isShown }.map { it.id }
        assertTrue(shown.indexOf(R.id.fullPlayerThumbnail) > shown.indexOf(R.id.videoHost))
        val row = player.findViewById<ViewGroup>(R.id.bottomControlLayout)!!
        assertTrue((0 until row.childCount).map(row::getChildAt).all { it.left >= 0 && it.right <= row.width })
        bar.progress = 4000
        // Calling the listener's release callback applies the seek at once, so the position reads
        // exactly 4000 right afterwards.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        assertEquals(4000L, PlayerManager.getCurrentPosition())
        // Forward from 4000 must pass 5000, and rewind must fall below 1000.
        player.click(R.id.btnForward)
        assertTrue(PlayerManager.getCurrentPosition() > 5000)
        player.click(R.id.btnRewind)
        assertTrue(PlayerManager.getCurrentPosition() < 1000)
        player.click(R.id.fullPlayerBtnPlayPause)
        waitFor { PlayerManager.isPlaying() }

        player.click(R.id.btnShuffle)
        player.click(R.id.btnLike)
        assertTrue(PlayerManager.isShuffleEnabled() && LikeManager.isLiked(app, tracks[0]))
        // play left repeat on, so the first click turns it off and the second turns it back on.
        player.click(R.id.btnRepeat)
        assertFalse(PlayerManager.isRepeatEnabled())
        player.click(R.id.btnRepeat)
        assertTrue(PlayerManager.isRepeatEnabled())

        player.click(R.id.btnShare)
        // Share starts a chooser, and the shared intent lies inside its EXTRA_INTENT.
        val shared = shadowOf(player).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(tracks[0].url, shared.getStringExtra(Intent.EXTRA_TEXT))

        player.click(R.id.fullPlayerBtnNext)
        waitFor { PlayerManager.isPlaying() && player.text(R.id.fullPlayerTitle) == tracks[1].title }
    }

    @Test
    fun aTrackGoesIntoANewPlaylist() {
        play(tracks.take(1))
        val player = fullPlayer().get()
        player.click(R.id.btnAddPlaylist)
        // The create row of the playlist dialog opens a second dialog whose view is the name
        // field.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.layoutCreatePlaylist)!!.performClick()
        val naming = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(naming).view as EditText).setText("Road trip")
        naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(tracks[0]), PlaylistManager.findByName(app, "Road trip")!!.tracks)
    }

    @Test
    fun theSleepTimerCountsDownAndFullscreenShowsTheOverlay() {
        play(tracks.take(1))
        val player = fullPlayer().get()
        player.click(R.id.btnSleepTimer)
        // Item 0 of the timer list starts a countdown that shows 15:00.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        idle()
        assertTrue(SleepTimerManager.isRunning())
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.txtSleepTimerCountdown)!!.visibility)
        assertEquals("15:00", player.text(R.id.txtSleepTimerCountdown))

        // Fullscreen shows the landscape overlay and hides the metadata; exiting brings the
        // metadata back.
        player.click(R.id.btnFullscreen)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.landscapeOverlayContainer)!!.visibility)
        assertEquals(View.GONE, player.findViewById<View>(R.id.metaInfoLayout)!!.visibility)
        player.click(R.id.btnExitFullscreen)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.metaInfoLayout)!!.visibility)
    }

    @Test
    fun theQualityMenuSwitchesToVideoAndBackToAudio() {
        play(tracks.take(1))
        val player = fullPlayer().get()
        fun choose(label: String) {
            // The current popup is noted first, so the wait can tell when the toggle has built a
            // new one.
            val before = ShadowPopupMenu.getLatestPopupMenu()
            player.click(R.id.btnVideoToggle)
            waitFor { ShadowPopupMenu.getLatestPopupMenu() != before }
            val menu = ShadowPopupMenu.getLatestPopupMenu().menu
            val labels = (0 until menu.size()).map { menu.getItem(it).title.toString() }
            // Only the text before the first space is compared, so suffixes after a label do not
            // matter.
            assertEquals(listOf("720p", "360p"), labels.take(2).map { it.substringBefore(" ") })
            // a frame-rate suffix does not lift a lower height above a higher one
            assertEquals(listOf("720p", "480p60", "360p"), listOf("480p60", "360p", "720p").sortedWith(ResolutionDescending()))
            shadowOf(ShadowPopupMenu.getLatestPopupMenu()).onMenuItemClickListener
                .onMenuItemClick(menu.getItem(labels.indexOfFirst { it.startsWith(label) }))
        }
        choose("720p")
        waitFor { PlayerManager.isPlaying() && player.playerView?.visibility == View.VISIBLE }
        assertTrue(player.isVideoMode && PlayerManager.isVideoPlaybackActive())
        // The raw ExoPlayer is read directly so that its decoder counters and formats can be
        // checked.
        val exo = PlayerManager.getRawExoPlayer(app)!!
        // 720p is video only: its frames leave the decoder (skipped, as the host has no display) beside the track's sound.
        waitFor { exo.videoDecoderCounters.let { it != null && it.renderedOutputBufferCount + it.skippedOutputBufferCount > 0 } }
        assertTrue(exo.audioFormat != null)
        assertEquals(128, exo.videoFormat!!.width)
        // A second full player opened now starts in video mode as well, because the mode stays
        // with the shared player.
        val reopened = fullPlayer().get()
        assertTrue(reopened.isVideoMode && reopened.playerView?.visibility == View.VISIBLE)
        choose(player.getString(R.string.audio_only))
        waitFor { PlayerManager.isPlaying() && player.playerView?.visibility == View.GONE }
        assertFalse(player.isVideoMode || PlayerManager.isVideoPlaybackActive())
    }

    @Test
    fun aSeriesEpisodeResumesAndRecordsItsProgress() {
        // The queue is set without starting it; the activity below starts playback at RESUME_MS.
        PlayerManager.setPlaylist(tracks.take(1), 0)
        val controller = fullPlayer {
            putExtra("RESUME_MS", 3_500L).putExtra("WATCH_KIND", "series").putExtra("SERIES_KEY", "night-show")
        }
        waitFor { PlayerManager.isPlaying() && PlayerManager.getCurrentPosition() >= 3_500 }
        // Auto binds the stream with sound; the label names the resolution that plays.
        val bound = PlayerManager.getRawExoPlayer(app)!!.currentMediaItem!!.localConfiguration!!.uri
        // The label carries the bound stream's h query parameter; with h=360 it reads "Auto
        // (360p)".
        assertEquals("Auto (${bound.getQueryParameter("h")}p)", controller.get().text(R.id.btnVideoToggle))
        PlayerManager.pause()
        // Pausing the activity saves the position under "pos_" plus the video id in the
        // cymero_watch_progress preferences.
        controller.pause()
        val prefs = app.getSharedPreferences("cymero_watch_progress", 0)
        assertTrue(prefs.getLong("pos_rapTrap0001", 0) >= 3_500)
        // The series key night-show now marks the episode that was playing.
        assertEquals(tracks[0].url, WatchProgress.seriesMark(app, "night-show")!!.url)
    }

    @Test
    fun theSessionServiceControlsTheSharedPlayer() {
        // The thumbnails point at the content server, so image loading for each track goes to that
        // server.
        val queue = tracks.map { it.copy(thumbnail = "${ContentServer.baseUrl}/vi/${it.url.substringAfter("v=")}/0.png") }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        play(queue)
        // The full player opened over the main screen (as from a series, whose screen sets no
        // player listeners) and closed again: the next track reaches neither it nor Glide.
        main.pause()
        fullPlayer().pause().stop().destroy()
        // The controller connects to PlaybackService through its session token; buildAsync returns
        // a future that completes once connected.
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        waitFor { future.isDone }
        val remote = future.get()
        // A remote command drives the same player that PlayerManager exposes.
        remote.seekToNext()
        waitFor { PlayerManager.getCurrentItem() == queue[1] && PlayerManager.isPlaying() }
        // When the main screen resumes, it shows the track that was skipped to while it was
        // paused.
        main.resume()
        assertEquals(queue[1].title, main.get().text(R.id.playerTitle))
        remote.pause()
        waitFor { !PlayerManager.isPlaying() }
    }
}
