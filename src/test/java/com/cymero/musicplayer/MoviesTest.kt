/*
 * Robolectric tests of MoviesActivity cover its kind chips, language popup, year-range dialog,
 * search, pull-to-refresh and paging, and the opening of movies and series. open must come first:
 * it builds the activity and stores it in movies, which grid, refresh and chip all read. titles
 * waits until loading ends with at least one item, then binds every adapter position into a fresh
 * view holder and reads its title. Because of that, assertions see every item, not only the rows
 * that fit on screen. After each test the shared player is stopped so that playback never carries
 * over.
 */
package com.cymero.musicplayer

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cymero.musicplayer.utils.PlayerManager
import com.cymero.musicplayer.utils.WatchProgress
import java.util.Calendar
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
class MoviesTest {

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

    /** Tapped tracks start the shared player; later tests find it stopped. */
    @After
    fun stopPlayer() {
        PlayerManager.stopPlayback(app)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Set only by open; reaching grid, refresh or chip before open throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var movies: MoviesActivity
    /**
     * Both getters look the view up on each access, so they follow whichever activity open stored
     * last.
     */
    private val grid: RecyclerView get() = movies.findViewById(R.id.recyclerMovies)
    private val refresh: SwipeRefreshLayout get() = movies.findViewById(R.id.movieRefresh)

    private fun layOut(rv: RecyclerView) {
        // Exact specs of 1080 by 800 give the grid a fixed size, whatever the views ask for.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 800)
    }

    /** The titles the grid shows, once loading has ended with some. */
    private fun titles(): List<String> {
        // A kind or filter that yields no items never satisfies this wait, so the wait times out.
        waitFor { !refresh.isRefreshing && (grid.adapter?.itemCount ?: 0) > 0 }
        layOut(grid)
        // The cast lets createViewHolder and bindViewHolder take a plain ViewHolder whatever the
        // adapter's own holder type is.
        @Suppress("UNCHECKED_CAST")
        val adapter = grid.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map { i ->
            val holder = adapter.createViewHolder(grid, adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            holder.itemView.findViewById<TextView>(R.id.txtMovieTitle).text.toString()
        }
    }

    private fun open(): MoviesActivity {
        // The bound services run before the activity is built.
        Host.runBoundServices(app)
        movies = Robolectric.buildActivity(MoviesActivity::class.java).setup().get()
        return movies
    }

    private fun chip(index: Int) {
        // index is the chip's child position in movieChipRow; the looper is idled so that the
        // click's posted work runs.
        movies.findViewById<LinearLayout>(R.id.movieChipRow).getChildAt(index).performClick()
        idle()
    }

    @Test
    fun everyChipShowsItsKind() {
        open()
        assertTrue(titles().all { it.contains("Movie") })
        // Each pair maps a chip index to a word that every title under that chip must contain;
        // chips 4 and 5 are both expected to show movies.
        val kinds = listOf(1 to "TV Series", 2 to "Animated Movie", 3 to "Documentary", 4 to "Movie", 5 to "Movie")
        for ((index, word) in kinds) {
            chip(index)
            // The outer wait repeats titles, which itself waits for each load to end, until the
            // new chip's items replace the old ones.
            waitFor { titles().all { it.contains(word) } }
        }
    }

    @Test
    fun aSavedChipChosenDuringALoadKeepsItsOwnTitles() {
        open()
        titles()
        movies.findViewById<View>(R.id.btnMovieLanguage).performClick()
        idle()
        ((shadowOf(app).latestPopupWindow.contentView as FrameLayout).getChildAt(0) as ListView).performItemClick(null, 2, 2L)
        waitFor { titles() == listOf("Snow Valley (2015) Full Movie") }
        // this language's series load from the network; its saved movies come back before that load ends
        val chips = movies.findViewById<LinearLayout>(R.id.movieChipRow)
        // The series chip is tapped and the movies chip straight after, while the series load for
        // this language is still running.
        chips.getChildAt(1).performClick()
        chips.getChildAt(0).performClick()
        // Sleeping 1.5 s of real time lets that series load finish, and idle delivers its result;
        // the grid must still show only the saved movie.
        Thread.sleep(1500)
        idle()
        assertEquals(listOf("Snow Valley (2015) Full Movie"), titles())
    }

    /** Picks a row of the year dialog. */
    private fun pick(row: Int) {
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView!!.performItemClick(null, row, 0L)
        idle()
    }

    @Test
    fun languageAndYearRangeNarrowTheList() {
        open()
        assertTrue(titles().size > 1)
        movies.findViewById<View>(R.id.btnMovieLanguage).performClick()
        idle()
        val popup = shadowOf(app).latestPopupWindow
        val list = (popup.contentView as FrameLayout).getChildAt(0) as ListView
        list.performItemClick(null, 2, 2L)
        waitFor { titles() == listOf("Snow Valley (2015) Full Movie") }

        // Row 0 of the same popup clears the language filter, so more than one title comes back.
        list.performItemClick(null, 0, 0L)
        waitFor { titles().size > 1 }
        // The year rows are taken to run down from the current year, so in 2025 pick(7) selects
        // 2018 and pick(5) selects 2020.
        val year = Calendar.getInstance().get(Calendar.YEAR)
        movies.findViewById<View>(R.id.btnMovieYears).performClick()
        movies.findViewById<View>(R.id.txtYearFrom).performClick()
        pick(year - 2018)
        movies.findViewById<View>(R.id.txtYearTo).performClick()
        pick(year - 2020)
        movies.findViewById<View>(R.id.btnYearApply).performClick()
        // Sorted because only the set of titles within the range is checked, not its order.
        waitFor { titles().sorted() == listOf("Glass Garden (2020) Full Movie", "Night Train (2018) Full Movie", "The Last Lighthouse (2019) Full Movie") }
    }

    @Test
    fun typedSearchPutsTheMatchFirst() {
        open()
        titles()
        // Setting the text alone starts the search; no submit action is sent.
        movies.findViewById<EditText>(R.id.edtMovieSearch).setText("desert")
        waitFor { titles().first() == "Desert Road (2024) Full Movie" }
    }

    @Test
    fun pullToRefreshAndScrollLoadMore() {
        // Clears what MovieCatalog holds for this chip and language before the screen opens.
        MovieCatalog.clearChip("MOVIES", "en")
        open()
        val first = titles().size
        // Scrolling far past the end lets the grid reach its last row and load another page.
        grid.scrollBy(0, 1_000_000)
        waitFor { titles().size > first }

        val asked = ContentServer.requests.size
        // SwipeRefreshLayout keeps its listener in the private field mListener; reflection calls
        // onRefresh directly, as a pull gesture would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh counts as done once the spinner stops and the server has recorded a new
        // request.
        waitFor { !refresh.isRefreshing && ContentServer.requests.size > asked }
        assertTrue(titles().all { it.contains("Movie") })
    }

    @Test
    fun aMovieOpensInTheFullPlayer() {
        open()
        val title = titles().first()
        // The holder exists because titles has just laid the grid out.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = shadowOf(movies).nextStartedActivity
        assertEquals(FullPlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(title, intent.getStringExtra("VIDEO_TITLE"))
        assertEquals("movie", intent.getStringExtra("WATCH_KIND"))
    }

    @Test
    fun aSeriesOpensWithSeasonsEpisodesPlayAndContinue() {
        open()
        chip(1)
        waitFor { titles().all { it.contains("TV Series") } }
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val opened = shadowOf(movies).nextStartedActivity
        assertEquals(SeriesDetailActivity::class.java.name, opened.component!!.className)

        val series = Robolectric.buildActivity(SeriesDetailActivity::class.java, opened).setup().get()
        val seasons = series.findViewById<LinearLayout>(R.id.seasonChipRow)
        // The seasons load after the screen opens, with two season chips, three episodes in the
        // first season and two in the second.
        waitFor { seasons.childCount == 2 }
        val episodes = series.findViewById<RecyclerView>(R.id.recyclerEpisodes)
        assertEquals(3, episodes.adapter!!.itemCount)
        seasons.getChildAt(1).performClick()
        assertEquals(2, episodes.adapter!!.itemCount)

        // With the second season selected, Play starts that season's first episode, harborS2E01.
        series.findViewById<View>(R.id.btnSeriesPlay).performClick()
        var play = shadowOf(series).nextStartedActivity
        assertEquals(FullPlayerActivity::class.java.name, play.component!!.className)
        assertTrue(play.getStringExtra("VIDEO_URL")!!.endsWith("v=harborS2E01"))

        // Progress is saved for harborS1E02 under the series key from the play intent, so Continue
        // resumes that episode at 60 000 ms.
        val key = play.getStringExtra("SERIES_KEY")!!
        WatchProgress.save(app, "https://www.youtube.com/watch?v=harborS1E02", 60_000, 1_410_000, key)
        series.findViewById<View>(R.id.btnSeriesContinue).performClick()
        play = shadowOf(series).nextStartedActivity
        assertTrue(play.getStringExtra("VIDEO_URL")!!.endsWith("v=harborS1E02"))
        assertEquals(60_000L, play.getLongExtra("RESUME_MS", 0))
    }
}
