/*
 * Shows a home feed of YouTube items in a RecyclerView, with a row of category chips,
 * pull-to-refresh, infinite scroll and a search mode. Each category's last list, page number and
 * scroll position live in companion maps shared by every instance, so a recreated view can show a
 * cached feed before any network call. Startup reads the disk cache, adopts what a warmup produced
 * and then runs one network load per session, guarded by sessionBootstrapped. Outside code can
 * hand in feeds through pushFeed, which applies them to the fragment registered as visible.
 * feedGeneration is bumped by chip taps, searches and fresh category loads so that a load-more
 * started earlier drops its results.
 */
package com.cymero.musicplayer.fragments

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cymero.musicplayer.HomeWarmup
import com.cymero.musicplayer.MainActivity
import com.cymero.musicplayer.PlaylistDetailActivity
import com.cymero.musicplayer.R
import com.cymero.musicplayer.adapters.YouTubeAdapter
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.network.HomeCategory
import com.cymero.musicplayer.network.YouTubeRepository
import com.cymero.musicplayer.utils.PlayerManager
import com.cymero.musicplayer.utils.ThemeManager
import java.util.concurrent.CancellationException
import kotlin.jvm.Volatile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : Fragment() {

    /**
     * The one session bootstrap load; while it is active, ensureFirstNetworkIfNeeded and
     * bootstrapSession start nothing new.
     */
    private var prefetchJob: Job? = null
    /**
     * The current category load or search; loadCategory and performSearch cancel it before
     * launching a new one.
     */
    private var activeLoadJob: Job? = null

    /**
     * Set when a load-more run of up to four pages found nothing new. It blocks scroll-triggered
     * load-more until the user scrolls up, taps a chip, starts a load or a later load adds items.
     */
    private var pauseMore = false
    /**
     * loadMoreData captures this value and drops its results once the value has changed.
     */
    internal var feedGeneration: Int = 0

    internal lateinit var swipeRefreshLayout: SwipeRefreshLayout
    internal lateinit var recyclerHome: RecyclerView
    internal lateinit var youtubeAdapter: YouTubeAdapter
    /**
     * The list on screen. The adapter is built over it, but each update passes the adapter a copy.
     */
    internal val videoList = mutableListOf<YouTubeItem>()

    /**
     * The last page fetched for the shown feed. loadMoreData increments it before each fetch, so
     * after page 1 the next request is page 2.
     */
    private var currentPage = 1
    internal var isSearchMode = false
    internal var currentSearchQuery: String? = null
    private var isLoadingMore = false

    /**
     * The adapter's click handler, chips and loads all read this, and asynchronous jobs compare it
     * against the category they captured.
     */
    internal var selectedCategory = HomeCategory.ALL
    /**
     * A linked map keeps the chips in row order, and styleChips walks it to recolor them.
     */
    private val chipViews = linkedMapOf<HomeCategory, TextView>()

    override fun onResume() {
        super.onResume()
        // Registers this instance as the target of pushFeed, then fills an empty list from the
        // cache if a feed arrived while it was paused.
        visible = this
        adoptReadyFeedIfNeeded()
    }

    override fun onPause() {
        // Clears the slot only if it still points here, because another HomeFragment may have
        // registered itself in the meantime.
        if (visible === this) visible = null
        super.onPause()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_home, container, false)
        swipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout)
        recyclerHome = root.findViewById(R.id.recyclerHome)
        visible = this
        setupRecyclerView()
        setupFeedChips(root)
        // The category is restored from the companion after the chips exist, so that styleChips
        // can highlight it.
        selectedCategory = savedCategory
        styleChips()

        val incomingSearch = arguments?.getString(ARG_INITIAL_SEARCH)?.trim()
        if (!incomingSearch.isNullOrEmpty()) {
            // The argument is removed once used, so that recreating the view does not run the same
            // search again.
            arguments?.remove(ARG_INITIAL_SEARCH)
            performSearch(incomingSearch)
        } else if (videoList.isEmpty()) {
            val local = feeds[selectedCategory]
            if (!local.isNullOrEmpty()) {
                // A cached feed appears at once at its saved scroll position. The network
                // bootstrap still runs unless the session is already bootstrapped.
                showFeed(local, feedScroll[selectedCategory] ?: 0)
                ensureFirstNetworkIfNeeded()
            } else {
                if (::swipeRefreshLayout.isInitialized) swipeRefreshLayout.isRefreshing = true
                // With nothing cached in memory, the spinner shows while the disk cache is read on
                // IO. It stays on if the list is still empty when the first network load starts.
                viewLifecycleOwner.lifecycleScope.launch {
                    hydrateFromDisk()
                    if (!isAdded) return@launch
                    adoptReadyFeedIfNeeded()
                    if (videoList.isEmpty() && ::swipeRefreshLayout.isInitialized) swipeRefreshLayout.isRefreshing = true
                    ensureFirstNetworkIfNeeded()
                }
            }
        }

        // A pull refresh forces a reload with userRefresh, which resets the page and scroll and
        // clears the feed continuation.
        swipeRefreshLayout.setOnRefreshListener { loadCategory(force = true, userRefresh = true) }
        return root
    }

    /**
     * Fills an empty list from the cached feed of the selected category. It never replaces items
     * already shown or search results, and it marks the session bootstrapped only for ALL.
     */
    private fun adoptReadyFeedIfNeeded() {
        if (!isAdded) return
        if (isSearchMode) return
        if (videoList.isNotEmpty()) return
        val cached = feeds[selectedCategory].orEmpty()
        if (cached.isEmpty()) return
        showFeed(cached, feedScroll[selectedCategory] ?: 0)
        if (selectedCategory == HomeCategory.ALL) sessionBootstrapped = true
        if (::swipeRefreshLayout.isInitialized) swipeRefreshLayout.isRefreshing = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ThemeManager.applyToView(requireContext(), view)
    }

    internal fun preloadImages(list: List<YouTubeItem>) {
        // Uses the application context so the preload is not tied to this fragment's lifetime, and
        // passes at most 10 items.
        val ctx = context?.applicationContext ?: return
        HomeWarmup.blastPreload(ctx, list, limit = 10)
    }

    private suspend fun hydrateFromDisk() {
        val ctx = context ?: return
        // Hands the context and this fragment to the top-level overload on the IO dispatcher.
        // Afterwards, if still attached, it shows whatever feed now exists for the selected
        // category.
        withContext(Dispatchers.IO) { hydrateFromDisk(ctx, this@HomeFragment) }
        if (!isAdded) return
        val cached = feeds[selectedCategory].orEmpty()
        if (cached.isNotEmpty()) showFeed(cached, feedScroll[selectedCategory] ?: 0)
    }

    private fun applyFeedSmooth(category: HomeCategory, items: List<YouTubeItem>) {
        if (!isAdded || items.isEmpty()) return
        // The cache is always updated, even for a category that is not shown. The stored page is
        // kept, or set to 1 if there is none.
        feeds[category] = items.toMutableList()
        feedPages[category] = feedPages[category] ?: 1
        // Only the selected category outside search mode replaces the visible list. Unlike
        // showFeed, the scroll position is left untouched.
        if (category != selectedCategory || isSearchMode) return
        videoList.clear()
        videoList.addAll(items)
        if (::youtubeAdapter.isInitialized) youtubeAdapter.updateData(videoList.toList())
        if (::swipeRefreshLayout.isInitialized) swipeRefreshLayout.isRefreshing = false
        preloadImages(items)
    }

    private fun applyFeedIfNeeded(category: HomeCategory, items: List<YouTubeItem>) {
        if (!isAdded || items.isEmpty()) return
        feeds[category] = items.toMutableList()
        feedPages[category] = feedPages[category] ?: 1
        if (category != selectedCategory || isSearchMode) return
        // Compares the lists URL by URL, in order. For example, shown [a,b,c] with incoming
        // [a,b,c] only stops the spinner, while [a,c,b] replaces the list.
        val same = videoList.size == items.size && videoList.isNotEmpty() &&
            videoList.zip(items).all { (a, b) -> a.url == b.url }
        if (same) {
            if (::swipeRefreshLayout.isInitialized) swipeRefreshLayout.isRefreshing = false
            return
        }
        applyFeedSmooth(category, items)
    }

    /**
     * Decides whether this session still needs its first network load. The early checks return
     * when the session is bootstrapped, a bootstrap is running or a search is shown.
     */
    private fun ensureFirstNetworkIfNeeded() {
        if (sessionBootstrapped) return
        if (prefetchJob?.isActive == true) return
        if (isSearchMode) return
        adoptReadyFeedIfNeeded()
        if (sessionBootstrapped) {
            if (::swipeRefreshLayout.isInitialized) swipeRefreshLayout.isRefreshing = false
            return
        }
        // Other categories bootstrap only when nothing is shown. Their cached feed was already
        // adopted above.
        if (selectedCategory != HomeCategory.ALL) {
            if (videoList.isEmpty()) bootstrapSession()
            return
        }
        if (videoList.isNotEmpty()) {
            // While the warmup is still busy, the flag stays false so that a later call checks
            // again.
            if (HomeWarmup.ready || !HomeWarmup.isBusy()) sessionBootstrapped = true
            if (::swipeRefreshLayout.isInitialized) swipeRefreshLayout.isRefreshing = false
            return
        }
        if (HomeWarmup.isBusy()) {
            // The warmup is busy and nothing is shown, so this waits 3.5 s, then adopts whatever
            // the warmup produced. If the list is still empty, it bootstraps only when the warmup
            // has gone idle.
            view?.postDelayed({
                if (!isAdded || sessionBootstrapped || isSearchMode) return@postDelayed
                adoptReadyFeedIfNeeded()
                if (videoList.isNotEmpty()) {
                    sessionBootstrapped = true
                    if (::swipeRefreshLayout.isInitialized) swipeRefreshLayout.isRefreshing = false
                    return@postDelayed
                }
                if (!HomeWarmup.isBusy()) bootstrapSession()
            }, 3500L)
            return
        }
        if (HomeWarmup.ready) {
            adoptReadyFeedIfNeeded()
            if (videoList.isNotEmpty()) {
                sessionBootstrapped = true
                if (::swipeRefreshLayout.isInitialized) swipeRefreshLayout.isRefreshing = false
                return
            }
        }
        bootstrapSession()
    }

    /**
     * Loads page 1 of the category captured at launch. Network errors become an empty list, while
     * cancellation is rethrown so the coroutine stops.
     */
    private fun bootstrapSession() {
        if (sessionBootstrapped) return
        if (prefetchJob?.isActive == true) return
        if (isSearchMode) return
        prefetchJob = viewLifecycleOwner.lifecycleScope.launch {
            val ctx = context ?: return@launch
            if (videoList.isEmpty() && ::swipeRefreshLayout.isInitialized) swipeRefreshLayout.isRefreshing = true
            val category = selectedCategory
            try {
                val loaded = try {
                    YouTubeRepository.loadHomeCategory(category, page = 1, context = ctx, forUserRefresh = false)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    emptyList()
                }
                if (!isAdded || isSearchMode || loaded.isEmpty()) return@launch
                // The result is written through saveLoadedFeed on IO before it is applied, and it
                // is applied only if the same category is still selected.
                withContext(Dispatchers.IO) { saveLoadedFeed(ctx, category, loaded) }
                if (isAdded && selectedCategory == category) applyFeedIfNeeded(category, loaded)
            } finally {
                if (isAdded && ::swipeRefreshLayout.isInitialized) {
                    swipeRefreshLayout.isRefreshing = false
                }
                // Runs on empty results and errors too, so a failed first load is not retried
                // automatically and only a pull refresh reloads. A missing context returns before
                // the try, leaving the flag unset.
                sessionBootstrapped = true
            }
        }
    }

    private fun setupRecyclerView() {
        val lm = LinearLayoutManager(requireContext())
        recyclerHome.layoutManager = lm
        recyclerHome.setHasFixedSize(true)
        recyclerHome.setItemViewCacheSize(24)
        // With no item animator, whole-list updates through updateData are drawn without
        // animations.
        recyclerHome.itemAnimator = null

        youtubeAdapter = YouTubeAdapter(videoList) { item ->
            if (item.isPlaylist) {
                // For example, "…list=PL1&index=2" gives "PL1". A URL without "list=" gives "",
                // and the item then plays as a single track.
                val playlistId = item.url.substringAfter("list=", "").substringBefore("&")
                if (playlistId.isNotBlank()) {
                    // the item count follows the bullet in uploaderName
                    val rawUploader = item.uploaderName
                    // For example, "Channel • 25 videos" gives "25 videos", and no bullet leaves
                    // the extra unset.
                    val count = if (rawUploader.contains("•")) rawUploader.substringAfter("•").trim() else ""
                    val intent = Intent(requireContext(), PlaylistDetailActivity::class.java).apply {
                        putExtra("YT_PLAYLIST_ID", playlistId)
                        putExtra("PLAYLIST_NAME", item.title)
                        putExtra("PLAYLIST_THUMBNAIL", item.thumbnail)
                        if (count.isNotBlank()) putExtra("PLAYLIST_COUNT", count)
                    }
                    startActivity(intent)
                    return@YouTubeAdapter
                }
            }
            // The player gets a copy of the visible list, starting at the tapped item's URL or at
            // 0 if it is not found.
            val currentList = videoList.toList()
            val startIndex = currentList.indexOfFirst { it.url == item.url }
            PlayerManager.setPlaylist(currentList, if (startIndex != -1) startIndex else 0)
            (activity as? MainActivity)?.showMiniPlayer(
                title = item.title,
                channel = item.uploaderName ?: "CymeRo",
                thumbnailUrl = item.thumbnail ?: "",
                videoUrl = item.url
            )
        }
        recyclerHome.adapter = youtubeAdapter

        recyclerHome.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Any upward scroll re-enables load-more after an empty run, and only downward
                // scrolls can trigger it.
                if (dy < 0) pauseMore = false
                if (dy <= 0) return

                val visibleItemCount = lm.childCount
                val totalItemCount = lm.itemCount
                val pastVisibleItems = lm.findFirstVisibleItemPosition()

                // Triggers within four items of the end. For example, 20 items, first visible 12
                // and 5 children gives 17 >= 16, so a load starts.
                if (!pauseMore && !isLoadingMore && totalItemCount > 0 && (visibleItemCount + pastVisibleItems) >= totalItemCount - 4 && pastVisibleItems >= 0) {
                    loadMoreData()
                }
            }
        })
    }

    /**
     * Switches to ALL and clears search state in both the instance and the companion. It shows the
     * cached ALL feed, or, if there is none and the list is empty, starts a forced load.
     */
    fun resetToHomeFeed() {
        if (selectedCategory != HomeCategory.ALL || isSearchMode) {
            rememberScroll()
            selectedCategory = HomeCategory.ALL
            savedCategory = HomeCategory.ALL
            isSearchMode = false
            currentSearchQuery = null
            savedIsSearchMode = false
            savedSearchQuery = null
            styleChips()
        }
        val local = feeds[HomeCategory.ALL]
        if (!local.isNullOrEmpty()) {
            showFeed(local, feedScroll[HomeCategory.ALL] ?: 0)
        } else if (videoList.isEmpty()) {
            loadCategory(force = true, userRefresh = false)
        }
    }

    /**
     * Builds one TextView chip per category, in the listed order. The row and chipViews are
     * cleared first, so repeated calls do not duplicate chips.
     */
    private fun setupFeedChips(root: View) {
        val row = root.findViewById<LinearLayout>(R.id.feedChipRow)
        val options = listOf(
            HomeCategory.ALL to R.string.nav_all,
            HomeCategory.LISTS to R.string.feed_lists,
            HomeCategory.SPORT to R.string.feed_sport,
            HomeCategory.DRAMA to R.string.feed_drama,
            HomeCategory.RAP to R.string.feed_rap,
            HomeCategory.HIPHOP to R.string.feed_hiphop,
            HomeCategory.ELECTRO to R.string.feed_electro,
            HomeCategory.CLASSIC to R.string.feed_classic,
            HomeCategory.POP to R.string.feed_pop,
            HomeCategory.ROCK to R.string.feed_rock,
            HomeCategory.JAZZ to R.string.feed_jazz,
            HomeCategory.SOUL to R.string.feed_soul
        )
        val density = resources.displayMetrics.density
        row.removeAllViews()
        chipViews.clear()
        options.forEachIndexed { index, (category, labelRes) ->
            val chip = TextView(requireContext()).apply {
                text = getString(labelRes)
                textSize = 13f
                setTextColor(Color.WHITE)
                setPadding(dpToPx(density, 14), dpToPx(density, 8), dpToPx(density, 14), dpToPx(density, 8))
                isSingleLine = true
                setOnClickListener {
                    // Tapping the category already shown, with items and outside search, does
                    // nothing.
                    if (selectedCategory == category && !isSearchMode && videoList.isNotEmpty()) return@setOnClickListener
                    // Saves the scroll of the category being left before selectedCategory changes.
                    rememberScroll()
                    selectedCategory = category
                    savedCategory = category
                    isSearchMode = false
                    currentSearchQuery = null
                    savedIsSearchMode = false
                    savedSearchQuery = null
                    styleChips()
                    pauseMore = false
                    // A load-more still running for the old category is made stale.
                    feedGeneration++
                    val cached = feeds[category]
                    // A cached category switches without a network call, and only an uncached one
                    // loads.
                    if (!cached.isNullOrEmpty()) {
                        showFeed(cached, feedScroll[category] ?: 0)
                    } else {
                        loadCategory(force = true, userRefresh = false)
                    }
                }
            }
            chipViews[category] = chip
            chip.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                // The margin goes only between chips, not before the first.
                if (index > 0) marginStart = dpToPx(density, 8)
            }
            row.addView(chip)
        }
    }

    /**
     * Truncates toward zero. For example, density 2.75 and 14 dp give 38.5, which becomes 38.
     */
    private fun dpToPx(density: Float, value: Int) = (value * density).toInt()

    /**
     * Paints the selected chip red and the others dark grey, with an 18 dp corner radius.
     */
    private fun styleChips() {
        chipViews.forEach { (category, view) ->
            val active = category == selectedCategory
            view.background = GradientDrawable().apply {
                cornerRadius = resources.displayMetrics.density * 18f
                setColor(Color.parseColor(if (active) "#E50914" else "#2A2A2A"))
            }
        }
    }
    /**
     * A LISTS feed counts only if it contains at least one playlist, while any other category
     * needs just a non-empty list.
     */
    internal fun acceptable(category: HomeCategory, items: List<YouTubeItem>): Boolean {
        if (items.isEmpty()) return false
        if (category == HomeCategory.LISTS) return items.any { it.isPlaylist }
        return true
    }

    private fun rememberScroll() {
        if (!::recyclerHome.isInitialized) return
        val lm = recyclerHome.layoutManager as? LinearLayoutManager ?: return
        // An empty list gives -1, which is ignored, so the earlier position stays stored.
        val pos = lm.findFirstVisibleItemPosition()
        if (pos >= 0) feedScroll[selectedCategory] = pos
    }

    internal fun showFeed(items: List<YouTubeItem>, scroll: Int) {
        // Taking the page from feedPages lets load-more continue from where this category stopped.
        currentPage = feedPages[selectedCategory] ?: 1
        videoList.clear()
        videoList.addAll(items)
        feeds[selectedCategory] = videoList.toMutableList()
        if (::youtubeAdapter.isInitialized) youtubeAdapter.updateData(videoList.toList())
        if (::swipeRefreshLayout.isInitialized) swipeRefreshLayout.isRefreshing = false

        // Posting runs the scroll after the adapter update. A position at or beyond the list size
        // leaves the scroll unchanged; for example, 30 with 25 items does not scroll.
        recyclerHome.post {
            when {
                scroll > 0 && scroll < videoList.size -> recyclerHome.scrollToPosition(scroll)
                scroll <= 0 -> recyclerHome.scrollToPosition(0)
            }
        }
    }

    /**
     * Skips search results and lists that acceptable rejects. The snapshot is taken on the main
     * thread, so the IO write receives a fixed list keyed by the category's enum name.
     */
    internal fun storeVisibleFeed() {
        if (isSearchMode || videoList.isEmpty()) return
        if (!acceptable(selectedCategory, videoList)) return
        feeds[selectedCategory] = videoList.toMutableList()
        feedPages[selectedCategory] = currentPage
        val snapshot = videoList.toList()
        val category = selectedCategory.name
        val ctx = context ?: return
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            storeVisibleFeed(ctx, category, snapshot)
        }
    }

    private fun loadCategory(force: Boolean, userRefresh: Boolean = false, quiet: Boolean = false, generation: Int = -1) {
        // Without force, a shown list blocks the load. Without userRefresh, a cached and shown
        // feed also blocks it, so a forced load from a chip or resetToHomeFeed proceeds only when
        // something is missing.
        if (!force && videoList.isNotEmpty()) return
        if (!userRefresh && !feeds[selectedCategory].isNullOrEmpty() && videoList.isNotEmpty()) return

        // A negative generation, the default, claims a new generation, which also makes any
        // running load-more stale.
        val gen = if (generation >= 0) generation else ++feedGeneration
        activeLoadJob?.cancel()

        isSearchMode = false
        currentSearchQuery = null
        currentPage = 1
        savedIsSearchMode = false
        savedSearchQuery = null
        savedCategory = selectedCategory
        isLoadingMore = false
        pauseMore = false

        if (userRefresh) {
            feedPages[selectedCategory] = 1
            feedScroll[selectedCategory] = 0
            YouTubeRepository.clearFeedContinuation(selectedCategory)
        }

        // quiet suppresses the spinner.
        if (!quiet && ::swipeRefreshLayout.isInitialized) swipeRefreshLayout.isRefreshing = true
        val category = selectedCategory
        // The top-level overload receives the shown list or, if that is empty, the cached feed,
        // together with the captured category and generation.
        val currentList = if (videoList.isNotEmpty()) videoList.toList() else feeds[category].orEmpty()
        activeLoadJob = viewLifecycleOwner.lifecycleScope.launch {
            loadCategory(this@HomeFragment, category, userRefresh, gen, quiet, currentList)
        }
    }

    /**
     * Captures the category, mode, query and generation so that every step can check they still
     * hold.
     */
    private fun loadMoreData() {
        if (isLoadingMore || videoList.isEmpty()) return
        isLoadingMore = true

        val category = selectedCategory
        val searchMode = isSearchMode
        val currentQuery = currentSearchQuery
        val gen = feedGeneration

        youtubeAdapter.showLoading(true)

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                var added = 0
                var tries = 0
                // fetch up to 4 further pages until one brings items not already shown
                while (isAdded && added == 0 && tries < 4 &&
                    selectedCategory == category && isSearchMode == searchMode && gen == feedGeneration
                ) {
                    // The page advances even when a fetch brings nothing new, so a later run
                    // continues past the repeated pages.
                    currentPage++
                    tries++
                    val moreData = if (searchMode && !currentQuery.isNullOrBlank()) {
                        YouTubeRepository.searchMusicPage(currentQuery, currentPage, context)
                    } else {
                        YouTubeRepository.loadHomeCategory(category, currentPage, context)
                    }
                    // A chip tap or search during the fetch made this page stale.
                    if (gen != feedGeneration) break
                    val seen = videoList.mapTo(HashSet()) { it.url }
                    val freshItems = moreData.filter { it.url !in seen }
                    if (freshItems.isNotEmpty()) {
                        videoList.addAll(freshItems)
                        added = freshItems.size
                    }
                }

                // A stale result leaves the adapter alone.
                if (!isAdded || gen != feedGeneration || selectedCategory != category) return@launch
                youtubeAdapter.showLoading(false)
                if (added > 0) {
                    pauseMore = false
                    // The reached page is stored so that showFeed resumes from it after a category
                    // switch.
                    feedPages[category] = currentPage
                    youtubeAdapter.updateData(videoList.toList())
                    if (!searchMode) storeVisibleFeed()
                } else {
                    // All tries returned only duplicates or nothing, so scrolling down stops
                    // triggering loads until pauseMore is cleared.
                    pauseMore = true
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On an error, the footer is hidden only if no newer load took over. The finally
                // block always clears the flag so the next scroll can load.
                if (isAdded && gen == feedGeneration) youtubeAdapter.showLoading(false)
            } finally {
                isLoadingMore = false
            }
        }
    }

    fun performSearch(query: String) {
        val cleanQuery = query.trim()
        // A blank query leaves the current feed unchanged.
        if (cleanQuery.isEmpty()) return
        activeLoadJob?.cancel()
        // A load-more still running is made stale; clearing the flag lets it stop blocking the
        // next one.
        feedGeneration++
        isLoadingMore = false
        isSearchMode = true
        currentSearchQuery = cleanQuery
        currentPage = 1
        savedIsSearchMode = true
        savedSearchQuery = cleanQuery
        // The list and adapter are emptied at once, so the previous feed is not shown under the
        // new query.
        videoList.clear()
        if (::youtubeAdapter.isInitialized) {
            youtubeAdapter.showLoading(false)
            youtubeAdapter.updateData(emptyList())
        }
        if (::swipeRefreshLayout.isInitialized) swipeRefreshLayout.isRefreshing = true

        activeLoadJob = viewLifecycleOwner.lifecycleScope.launch {
            // The search runs through the top-level overload, and the job is stored so a later
            // load or search can cancel it.
            performSearch(this@HomeFragment, cleanQuery)
        }
    }

    /**
     * Holds state shared by every HomeFragment for the life of the process.
     */
    companion object {
        const val ARG_INITIAL_SEARCH = "arg_initial_search_query"

        /**
         * Each category's last list, used to switch chips and to recreate views without a network
         * call.
         */
        internal val feeds = linkedMapOf<HomeCategory, List<YouTubeItem>>()
        internal val feedPages = linkedMapOf<HomeCategory, Int>()
        internal val feedScroll = linkedMapOf<HomeCategory, Int>()
        private var savedCategory = HomeCategory.ALL
        private var savedIsSearchMode = false
        private var savedSearchQuery: String? = null
        /**
         * Set once the session's first feed is in place. While it is true,
         * ensureFirstNetworkIfNeeded and bootstrapSession start no network load.
         */
        internal var sessionBootstrapped = false

        /**
         * Volatile makes the latest registration from onResume or onCreateView visible to pushFeed
         * on any thread.
         */
        @Volatile
        private var visible: HomeFragment? = null

        /**
         * Resets all shared state, so the next view created starts again from the disk cache and a
         * bootstrap load.
         */
        fun beginNewSession() {
            feeds.clear()
            feedPages.clear()
            feedScroll.clear()
            savedCategory = HomeCategory.ALL
            savedIsSearchMode = false
            savedSearchQuery = null
            sessionBootstrapped = false
        }

        fun seedCategory(category: HomeCategory, items: List<YouTubeItem>) {
            if (items.isEmpty()) return
            // A copy is stored, and an existing page number is kept.
            feeds[category] = items.toMutableList()
            feedPages[category] = feedPages[category] ?: 1
        }

        fun markSessionBootstrapped() {
            sessionBootstrapped = true
        }

        fun hasReadyFeed(category: HomeCategory = HomeCategory.ALL): Boolean =
            !feeds[category].isNullOrEmpty()

        /**
         * Returns a copy, so callers cannot change the cache.
         */
        fun peekFeed(category: HomeCategory = HomeCategory.ALL): List<YouTubeItem> =
            feeds[category]?.toList().orEmpty()

        /**
         * Always seeds the cache. If a fragment is registered and added, it also applies the items
         * on that fragment's view queue and marks the session bootstrapped.
         */
        fun pushFeed(category: HomeCategory, items: List<YouTubeItem>) {
            if (items.isEmpty()) return
            seedCategory(category, items)
            val fragment = visible ?: return
            if (!fragment.isAdded) return
            fragment.view?.post {
                // The fragment may detach between posting and running, so the check is repeated
                // here.
                if (!fragment.isAdded) return@post
                fragment.applyFeedIfNeeded(category, items)
                sessionBootstrapped = true
            }
        }
    }
}
