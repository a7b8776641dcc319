/*
 * Drives MainActivity's Home tab, SearchActivity and PlaylistDetailActivity against the stub
 * content server. It covers feed loading, category chips, pull to refresh, paging on scroll,
 * search history, and taps on tracks and playlists. Before each test a new HomeFragment session is
 * begun and the host is prepared; after each test the shared player is stopped. Helpers build the
 * activity and wait for its ALL feed, lay a list out at 1080 by 1920 so rows exist, and scroll to
 * and tap a row. Request checks take the server's log size first and look only at entries added
 * after it.
 */
package com.cymero.musicplayer

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cymero.musicplayer.fragments.HomeFragment
import com.cymero.musicplayer.network.HomeCategory
import com.cymero.musicplayer.utils.HistoryManager
import com.cymero.musicplayer.utils.PlayerManager
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
class HomeFeedTest {

    companion object {
        @BeforeClass @JvmStatic fun start() { ContentServer.start(); ContentServer.configureApp() }
        @AfterClass @JvmStatic fun stop() = ContentServer.stop()
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun newSession() {
        // Called before any activity is built, so each test starts a new HomeFragment session. The
        // feeds map read below lives on the class, not on the fragment.
        HomeFragment.beginNewSession()
        Host.runBoundServices(app)
    }

    /** Tapped tracks start the shared player; later tests find it stopped. */
    @After
    fun stopPlayer() {
        PlayerManager.stopPlayback(app)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** MainActivity on the Home tab, once its ALL feed has loaded. */
    private fun home(): Pair<MainActivity, HomeFragment> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // single fails unless exactly one HomeFragment is attached.
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        waitFor { home.videoList.isNotEmpty() }
        return main to home
    }

    private fun layOut(rv: RecyclerView) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
    }

    /** Scrolls the row into view and taps it. */
    private fun tap(rv: RecyclerView, position: Int) {
        // scrollToPosition only requests the move; the layout below carries it out and binds the
        // row.
        rv.scrollToPosition(position)
        layOut(rv)
        // The !! fails if the row is still not bound after layout.
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    @Test
    fun homeFeedAndEveryChip() {
        val (main, home) = home()
        val feed = home.videoList.toList()
        // The ALL feed mixes playlists and songs.
        assertTrue(feed.any { it.isPlaylist })
        // songs carry their duration after the bullet, which the row shows
        assertTrue(feed.filter { !it.isPlaylist }.all { Regex(" • \\d+:\\d\\d").containsMatchIn(it.uploaderName) })
        val rv = main.findViewById<RecyclerView>(R.id.recyclerHome)
        layOut(rv)
        val row = rv.findViewHolderForAdapterPosition(feed.indexOfFirst { !it.isPlaylist })!!.itemView
        // The duration cell uses two-digit fields with an optional third, for example 03:45 or
        // 01:02:03.
        assertTrue(row.findViewById<TextView>(R.id.tvDuration).text.matches(Regex("\\d\\d:\\d\\d(:\\d\\d)?")))

        val chips = main.findViewById<LinearLayout>(R.id.feedChipRow)
        // a genre's songs hold one of its words; the catalogue has songs of every other genre too
        val genreWord = mapOf(HomeCategory.ROCK to "rock", HomeCategory.JAZZ to "jazz", HomeCategory.POP to "pop")
        // drop(1) skips ALL, which is already shown. Chip i + 1 belongs to the i-th remaining
        // category, so chip order must follow HomeCategory order.
        HomeCategory.entries.drop(1).forEachIndexed { i, category ->
            chips.getChildAt(i + 1).performClick()
            // Waits until the category's cached feed has items and the list shows exactly that
            // feed.
            waitFor { !HomeFragment.feeds[category].isNullOrEmpty() && home.videoList == HomeFragment.feeds[category] }
            if (category == HomeCategory.LISTS) assertTrue(home.videoList.all { it.isPlaylist })
            else assertTrue(category.name, home.videoList.any { !it.isPlaylist })
            // Categories without a genre word, such as LISTS, stop after the checks above.
            val word = genreWord[category] ?: return@forEachIndexed
            assertTrue(category.name, home.videoList.filter { !it.isPlaylist }.all { it.title.lowercase().contains(word) })
        }
    }

    @Test
    fun pullToRefreshLoadsTheFeedAgain() {
        val (main, home) = home()
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        val asked = ContentServer.requests.size
        // The private listener is read by reflection and called directly, as the layout does when
        // a pull completes.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // The flag is set first, as a real pull sets it, so only the refresh finishing can clear
        // it for the wait below.
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { !swipe.isRefreshing }
        // Only requests made after the count taken above are checked, so the first feed load
        // cannot satisfy this.
        assertTrue(ContentServer.requests.drop(asked).any { it.startsWith("POST /youtubei/v1/search") })
        assertTrue(home.videoList.isNotEmpty())
    }

    @Test
    fun scrollingToTheEndLoadsMore() {
        val (main, home) = home()
        val shown = home.videoList.size
        val rv = main.findViewById<RecyclerView>(R.id.recyclerHome)
        layOut(rv)
        // as a person would, scrolls again while the feed is still busy
        waitFor { rv.scrollBy(0, -1); rv.scrollBy(0, 1_000_000); home.videoList.size > shown }
    }

    @Test
    fun aChipOrSearchDuringLoadMoreShowsOnlyItsOwnItems() {
        val (main, home) = home()
        val chips = main.findViewById<LinearLayout>(R.id.feedChipRow)
        // The chip index equals the category's ordinal here.
        chips.getChildAt(HomeCategory.ROCK.ordinal).performClick()
        waitFor { !HomeFragment.feeds[HomeCategory.ROCK].isNullOrEmpty() && home.videoList == HomeFragment.feeds[HomeCategory.ROCK] }
        val rock = home.videoList.toList()
        val rv = main.findViewById<RecyclerView>(R.id.recyclerHome)
        // the ALL feed's next page is fetched, and its answer waits on the main thread
        fun loadMoreOnAll() {
            chips.getChildAt(0).performClick()
            idle()
            layOut(rv)
            fun searches() = ContentServer.requests.count { it.startsWith("POST /youtubei/v1/search") }
            val asked = searches()
            rv.scrollBy(0, 1_000_000)
            // Real time lets the page request reach the server while the main looper stays paused.
            Thread.sleep(1500)
            assertTrue(searches() > asked)
        }
        loadMoreOnAll()
        // ROCK is chosen before the ALL page's answer is handled. The idle then runs that late
        // answer, which must leave the ROCK list alone.
        chips.getChildAt(HomeCategory.ROCK.ordinal).performClick()
        idle()
        // Compared with the copy taken earlier, so any change made by the late page would show.
        assertEquals(rock, home.videoList)

        loadMoreOnAll()
        home.performSearch("full movie")
        // whatever runs meanwhile leaves the list empty or holding the search's movies
        val looper = shadowOf(Looper.getMainLooper())
        // Runs queued tasks one at a time so the list is checked between every step, not only at
        // the end.
        while (!looper.isIdle) {
            looper.runOneTask()
            assertTrue(home.videoList.all { it.title.contains("Movie") })
        }
        waitFor { !home.swipeRefreshLayout.isRefreshing }
    }

    @Test
    fun searchKeepsHistoryToTapFillRemoveAndClear() {
        fun search(): SearchActivity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        fun type(a: SearchActivity, query: String) {
            a.findViewById<EditText>(R.id.searchEditText).apply { setText(query) }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            assertTrue(a.isFinishing)
            assertEquals(query, shadowOf(a).resultIntent.getStringExtra("SEARCH_QUERY"))
        }
        type(search(), "jazz")
        // History lists the newest entry first, so row 0 is rock song and row 1 is jazz.
        type(search(), "rock song")

        val a = search()
        val rv = a.findViewById<RecyclerView>(R.id.searchRecyclerView)
        layOut(rv)
        fun row(i: Int) = rv.findViewHolderForAdapterPosition(i)!!.itemView
        assertEquals("rock song", row(0).findViewById<TextView>(R.id.tvQuery).text.toString())
        // The fill button copies the query into the box without searching.
        row(1).findViewById<View>(R.id.btnFillQuery).performClick()
        assertEquals("jazz", a.findViewById<EditText>(R.id.searchEditText).text.toString())
        row(1).findViewById<View>(R.id.btnRemoveItem).performClick()
        assertEquals(listOf("rock song"), HistoryManager.getHistory(app))
        // The list is laid out again after the removal so row 0 is bound to the remaining entry.
        layOut(rv)
        row(0).performClick()
        // Tapping a history row returns that query as the search result.
        assertEquals("rock song", shadowOf(a).resultIntent.getStringExtra("SEARCH_QUERY"))

        val b = search()
        // A new screen reads the history saved by the earlier ones.
        b.findViewById<View>(R.id.btnClearHistory).performClick()
        assertTrue(HistoryManager.getHistory(app).isEmpty())
        assertEquals(View.GONE, b.findViewById<View>(R.id.clearHistoryContainer).visibility)
    }

    @Test
    fun searchResultsShowOnHome() {
        val (main, home) = home()
        main.findViewById<View>(R.id.btnSearch).performClick()
        // The search screen is started for a result, and receiveResult feeds the answer back with
        // the request's own intent.
        val asked = shadowOf(main).nextStartedActivityForResult
        assertEquals(SearchActivity::class.java.name, asked.intent.component!!.className)
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("SEARCH_QUERY", "full movie"))
        waitFor { home.isSearchMode && home.videoList.isNotEmpty() && !home.swipeRefreshLayout.isRefreshing }
        assertTrue(home.videoList.first().title.contains("Full Movie"))
        // the catalogue holds 12 full movies, a page holds 10: scrolling continues the same search
        val shown = home.videoList.size
        val rv = main.findViewById<RecyclerView>(R.id.recyclerHome)
        layOut(rv)
        waitFor { rv.scrollBy(0, -1); rv.scrollBy(0, 1_000_000); home.videoList.size > shown }
        // Every item added by paging still belongs to the same search.
        assertTrue(home.videoList.drop(shown).all { it.title.contains("Movie") })
    }

    @Test
    fun tappingATrackPlaysItInTheMiniPlayer() {
        val (main, home) = home()
        val position = home.videoList.indexOfFirst { !it.isPlaylist }
        val track = home.videoList[position]
        tap(main.findViewById(R.id.recyclerHome), position)
        // Starting playback shows the bottom panel with the track's title.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.playerBottomPanel).visibility)
        assertEquals(track.title, main.findViewById<TextView>(R.id.playerTitle).text.toString())
        assertEquals(track.url, PlayerManager.getCurrentItem()?.url)
    }

    @Test
    fun tappingAPlaylistOpensItsTracks() {
        val (main, home) = home()
        val position = home.videoList.indexOfFirst { it.isPlaylist }
        tap(main.findViewById(R.id.recyclerHome), position)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PlaylistDetailActivity::class.java.name, intent.component!!.className)
        // The playlist id is the part of the item's URL after list=.
        val id = home.videoList[position].url.substringAfter("list=")
        assertEquals(id, intent.getStringExtra("YT_PLAYLIST_ID"))

        val detail = Robolectric.buildActivity(PlaylistDetailActivity::class.java, intent).setup().get()
        val tracks = detail.findViewById<RecyclerView>(R.id.recyclerPlaylistTracks)
        // Waits for the detail screen to fetch and show at least one track.
        waitFor { (tracks.adapter?.itemCount ?: 0) > 0 }
    }
}
