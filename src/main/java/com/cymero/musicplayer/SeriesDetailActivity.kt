/*
 * Shows one series' episodes grouped by season, or in animation mode a single ordered list of
 * parts, and starts playback from a chosen or saved episode. onCreate reads the intent extras and
 * binds the views. It then calls either load, which hands the playlist, language and region to
 * loadEpisodes in a coroutine, or loadAnimationParts. Both fill the shared seasons map through
 * addEpisode, which drops non-videos and repeated video ids. showSeasons then rebuilds the season
 * chips and refreshes EpisodeAdapter, which always reads selectedSeason's list, while playEpisode
 * hands a queue to PlayerManager and opens FullPlayerActivity tagged with showKey so
 * continueWatching can later find the saved mark.
 */
package com.cymero.musicplayer

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.utils.PlayerManager
import com.cymero.musicplayer.utils.PosterImages
import com.cymero.musicplayer.utils.SwipeToClose
import com.cymero.musicplayer.utils.ThemeManager
import com.cymero.musicplayer.utils.WatchProgress
import java.util.Locale
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class SeriesDetailActivity : CymeRoActivity() {

    /**
     * Created lazily on the first touch, when the activity already exists.
     */
    private val swipeClose by lazy { SwipeToClose(this, true, false) }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Every touch goes to the swipe helper first and is then still dispatched normally; the
        // helper's return value is ignored here.
        swipeClose.onTouch(ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * number is only the displayed episode or part number and may repeat or skip; playback uses
     * the episode's list index instead.
     */
    data class Episode(val item: YouTubeItem, val number: Int)

    /**
     * A sorted map keyed by season, so chip order, paintChips' elementAt lookup and allPartsFlat's
     * binge order all follow ascending season number.
     */
    internal val seasons = sortedMapOf<Int, MutableList<Episode>>()
    /**
     * Video ids already added; addEpisode ignores a video seen again through another URL form or
     * another search result.
     */
    private val seen = HashSet<String>()

    internal lateinit var progress: ProgressBar
    private lateinit var chipRow: LinearLayout
    private lateinit var seasonLabel: TextView
    private lateinit var episodeLabel: TextView
    private lateinit var playButton: TextView
    private lateinit var continueButton: TextView
    private lateinit var episodeList: RecyclerView
    private lateinit var emptyView: TextView
    private lateinit var seasonScroll: View
    /**
     * Season whose episodes the adapter lists. It starts at 1 and may be absent from seasons,
     * which shows an empty list until a chip or playEpisode changes it.
     */
    internal var selectedSeason = 1
    /**
     * Passed to the player as SERIES_KEY and used by continueWatching to read the saved mark, so
     * both sides must use this same cleaned value.
     */
    private var showKey = ""
    // Animation mode: one flat list of "Part N" episodes instead of seasons.
    private var animationMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series)

        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        animationMode = intent.getStringExtra(EXTRA_MODE) == MODE_ANIMATION
        // Falls back to the raw title when cleaning removes everything, e.g. "Full Movie" loses
        // both junk words and becomes blank.
        showKey = cleanShowName(title).ifBlank { title }
        val thumbnail = intent.getStringExtra(EXTRA_THUMB).orEmpty()
        val playlistId = intent.getStringExtra(EXTRA_PLAYLIST).orEmpty()
        // Language defaults to "en" and region to "US" when the extras are absent or blank.
        val initialHl = intent.getStringExtra(EXTRA_HL).orEmpty().ifBlank { "en" }
        val initialGl = intent.getStringExtra(EXTRA_GL).orEmpty().ifBlank { "US" }

        val showTitle = cleanShowName(title).ifBlank { title }
        findViewById<TextView>(R.id.txtSeriesHeader).text = showTitle
        findViewById<TextView>(R.id.txtSeriesTitle).text = showTitle
        // The poster item counts as a playlist only when the playlist extra holds a URL containing
        // "list=".
        PosterImages.load(
            findViewById(R.id.imgSeriesPoster),
            YouTubeItem(playlistId, title, "", thumbnail, playlistId.contains("list="))
        )

        chipRow = findViewById(R.id.seasonChipRow)
        episodeList = findViewById(R.id.recyclerEpisodes)
        playButton = findViewById(R.id.btnSeriesPlay)
        continueButton = findViewById(R.id.btnSeriesContinue)
        progress = findViewById(R.id.seriesProgress)
        emptyView = findViewById(R.id.txtSeriesEmpty)
        seasonLabel = findViewById(R.id.txtSeasonLabel)
        episodeLabel = findViewById(R.id.txtEpisodeLabel)
        seasonScroll = findViewById(R.id.seasonScroll)
        episodeList.layoutManager = LinearLayoutManager(this)
        episodeList.adapter = EpisodeAdapter()

        val accent = ThemeManager.getSpec(this).primary
        playButton.background = GradientDrawable().apply {
            cornerRadius = 20f * resources.displayMetrics.density
            setColor(accent)
        }
        continueButton.background = GradientDrawable().apply {
            cornerRadius = 20f * resources.displayMetrics.density
            setColor(accent)
        }
        // Starts the shown season at index 0 with no resume offset; in animation mode
        // selectedSeason is 1 and every part is queued.
        playButton.setOnClickListener { playEpisode(selectedSeason, 0, 0L) }
        continueButton.setOnClickListener { continueWatching() }

        if (animationMode) {
            episodeLabel.setText(R.string.animation_parts)
            loadAnimationParts(title, initialHl, initialGl)
        } else {
            load(title, playlistId, initialHl, initialGl)
        }
    }

    private fun load(showTitle: String, initialPlaylistId: String, initialHl: String, initialGl: String) {
        val showName = cleanShowName(showTitle).ifBlank { showTitle }
        // Keeps only the list parameter of a URL: "...playlist?list=PL123&index=2" gives "PL123".
        // Without "list=" the result is empty.
        val initialPlaylist = initialPlaylistId.substringAfter("list=", "").substringBefore("&").trim()
        // Season named in the title, e.g. "Show Season 3" gives 3, otherwise 1.
        val openedSeason = seasonNumber(showTitle) ?: 1

        lifecycleScope.launch {
            loadEpisodes(
                openedId = initialPlaylist,
                showName = showName,
                hl = initialHl,
                gl = initialGl,
                openedSeason = openedSeason
            )
        }
    }

    private fun loadAnimationParts(showTitle: String, initialHl: String, initialGl: String) {
        val franchise = cleanShowName(showTitle).ifBlank { showTitle }
        lifecycleScope.launch {
            // Any exception from the search yields an empty list, which leads to the empty view
            // instead of a crash.
            val candidates = try {
                coroutineScope { findAnimationParts(franchise, initialHl, initialGl) }
            } catch (e: Exception) { emptyList() }
            // Keeps only single videos; playlists and non-watch URLs are dropped before matching.
            val movies = candidates.filter { !it.isPlaylist && it.url.contains("watch?v=") }
            // Keeps franchise matches and drops repeated video ids. Each item is then numbered by
            // its part (1 when none), sorted by part, and the first item of each part number is
            // kept. Two uploads titled "Part 2" therefore yield one entry, the earlier one in
            // search order.
            val parts = movies
                .filter { sameFranchise(it.title, franchise) }
                .distinctBy { it.url.substringAfter("v=").substringBefore("&") }
                .map { item -> item to (partNumber(item.title) ?: 1) }
                .sortedBy { it.second }
                .distinctBy { it.second }
            // In animation mode addEpisode puts every part into season 1 with the part as its
            // number.
            for ((item, part) in parts) addEpisode(item, 1, part)
            seasons[1]?.takeIf { it.size > 1 }?.sortBy { it.number }
            selectedSeason = 1
            // The spinner is hidden only after all parts are added, so showSeasons sees the final
            // map.
            progress.visibility = View.GONE
            showSeasons()
        }
    }

    /**
     * Rebuilds the chip row from scratch on each call, so repeated calls never duplicate chips.
     * Chips appear only outside animation mode and only when more than one season exists.
     */
    internal fun showSeasons() {
        val hasEpisodes = seasons.isNotEmpty()
        val showChips = !animationMode && seasons.size > 1
        seasonLabel.visibility = if (showChips) View.VISIBLE else View.GONE
        seasonScroll.visibility = if (showChips) View.VISIBLE else View.GONE
        episodeLabel.visibility = if (hasEpisodes) View.VISIBLE else View.GONE
        playButton.visibility = if (hasEpisodes) View.VISIBLE else View.GONE
        continueButton.visibility = if (hasEpisodes) View.VISIBLE else View.GONE
        // With no episodes, only the empty view is shown; the play, continue and label views are
        // hidden.
        emptyView.visibility = if (hasEpisodes) View.GONE else View.VISIBLE
        chipRow.removeAllViews()
        if (showChips) {
            val density = resources.displayMetrics.density
            // Chip i stands for the i-th key of the sorted map; paintChips relies on this
            // one-to-one order.
            seasons.keys.forEachIndexed { index, season ->
                val chip = TextView(this).apply {
                    text = getString(R.string.series_season, season)
                    textSize = 13f
                    setTextColor(Color.WHITE)
                    setPadding(
                        (14 * density).toInt(), (8 * density).toInt(),
                        (14 * density).toInt(), (8 * density).toInt()
                    )
                    // Switches the listed season, recolors the chips and rebinds the list, since
                    // the adapter reads selectedSeason on each call.
                    setOnClickListener {
                        selectedSeason = season
                        paintChips()
                        episodeList.adapter?.notifyDataSetChanged()
                    }
                }
                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Margin only between chips, not before the first one.
                    if (index > 0) marginStart = (8 * density).toInt()
                }
                chipRow.addView(chip, lp)
            }
            paintChips()
        }
        episodeList.adapter?.notifyDataSetChanged()
    }

    /**
     * Colors the selected season's chip with the theme accent and the others with a fixed dark
     * color. It assumes chipRow's children match seasons.keys one to one, as showSeasons builds
     * them.
     */
    private fun paintChips() {
        val accent = ThemeManager.getSpec(this).primary
        for (i in 0 until chipRow.childCount) {
            val chip = chipRow.getChildAt(i) as TextView
            val season = seasons.keys.elementAt(i)
            chip.background = GradientDrawable().apply {
                cornerRadius = 18f * resources.displayMetrics.density
                setColor(if (season == selectedSeason) accent else Color.parseColor("#243041"))
            }
        }
    }

    /**
     * Yields an empty list when selectedSeason has no entry, which gives the adapter zero rows.
     */
    private fun currentEpisodes(): List<Episode> = seasons[selectedSeason].orEmpty()

    /** All parts across seasons in order — animation parts and binge order. */
    private fun allPartsFlat(): List<Triple<Int, Int, Episode>> {
        // Each entry is (season, index within season, episode); seasons {1:[a,b], 2:[c]} give
        // (1,0,a), (1,1,b), (2,0,c).
        val flat = ArrayList<Triple<Int, Int, Episode>>()
        for ((season, episodes) in seasons) {
            episodes.forEachIndexed { index, episode ->
                flat.add(Triple(season, index, episode))
            }
        }
        return flat
    }

    /** Opens the saved spot, or the next unwatched episode if the saved one finished. */
    private fun continueWatching() {
        val parts = allPartsFlat()
        if (parts.isEmpty()) return
        val saved = WatchProgress.seriesMark(this, showKey)
        // Matches on video id rather than the full URL, so differing query strings don't matter.
        // The result is -1 when nothing is saved or the saved video is no longer listed.
        val savedIndex = if (saved == null) -1 else parts.indexOfFirst {
            WatchProgress.videoId(it.third.item.url) == WatchProgress.videoId(saved.url)
        }
        when {
            // A finished mark moves to the next entry in flat order, crossing into the next
            // season. For example, a finished index 1 of 3 plays index 2 from 0 ms, and the last
            // entry replays from the start.
            saved != null && savedIndex >= 0 && saved.finished -> {
                val next = parts.getOrNull(savedIndex + 1)
                if (next != null) playEpisode(next.first, next.second, 0L)
                else playEpisode(parts[savedIndex].first, parts[savedIndex].second, 0L) // all watched
            }
            // An unfinished mark resumes the same episode at its saved position.
            saved != null && savedIndex >= 0 ->
                playEpisode(parts[savedIndex].first, parts[savedIndex].second, saved.positionMs)
            else -> playEpisode(parts.first().first, parts.first().second, 0L)
        }
    }

    private fun playEpisode(season: Int, index: Int, resumeMs: Long) {
        // An unknown season makes the call do nothing.
        val wantedSeason = season.takeIf { seasons.containsKey(it) } ?: return
        selectedSeason = wantedSeason
        // Chips exist only outside animation mode.
        if (!animationMode) paintChips()
        episodeList.adapter?.notifyDataSetChanged()
        // Animation queues every part; regular series queue the selected season.
        val queue = if (animationMode) allPartsFlat().map { it.third.item }
                    else currentEpisodes().map { it.item }
        if (queue.isEmpty()) return
        // In animation mode the (season, index) pair is mapped to its flat position, and a missing
        // pair gives -1, clamped to 0. Otherwise the index is clamped to the queue, e.g. 7 with 5
        // episodes gives 4.
        val startIdx = if (animationMode)
            allPartsFlat().indexOfFirst { it.first == wantedSeason && it.second == index }.coerceAtLeast(0)
        else index.coerceIn(0, queue.lastIndex)
        val current = queue[startIdx.coerceIn(0, queue.lastIndex)]
        // The player gets the whole queue and the start position, so next and previous follow this
        // list.
        PlayerManager.setPlaylist(queue, startIdx)
        startActivity(Intent(this, FullPlayerActivity::class.java).apply {
            putExtra("VIDEO_TITLE", current.title)
            // The text before the bullet in uploaderName is sent as the channel; the adapter shows
            // the text after it as the duration.
            putExtra("VIDEO_CHANNEL", current.uploaderName.substringBefore("•").trim())
            putExtra("VIDEO_THUMBNAIL", current.thumbnail)
            putExtra("VIDEO_URL", current.url)
            putExtra("RESUME_MS", resumeMs)
            // These tags let the player store progress under showKey, which
            // WatchProgress.seriesMark reads back in continueWatching.
            putExtra("WATCH_KIND", "series")
            putExtra("SERIES_KEY", showKey)
        })
    }

    /**
     * Only single videos are accepted, and a repeated video id returns silently. Outside animation
     * mode, a paired pattern supplies both season and episode, e.g. "S02E05" gives season 2,
     * episode 5. Otherwise "Episode 7" with fallback season 3 gives season 3, episode 7, and with
     * no number the fallback episode is used.
     */
    internal fun addEpisode(item: YouTubeItem, fallbackSeason: Int, fallbackEpisode: Int) {
        if (item.isPlaylist || !item.url.contains("watch?v=")) return
        val videoId = item.url.substringAfter("v=").substringBefore("&")
        if (!seen.add(videoId)) return

        // Animation has no seasons: everything is a flat Part-N list on one page.
        if (animationMode) {
            seasons.getOrPut(1) { mutableListOf() }.add(
                Episode(item, fallbackEpisode.coerceAtLeast(1))
            )
            return
        }

        val explicit = pairedSeasonEpisode(item.title)
        // The season is clamped to at least 1, so "S00E01" lands in season 1.
        val season = (explicit?.first ?: fallbackSeason).coerceAtLeast(1)
        val number = explicit?.second ?: episodeNumber(item.title) ?: fallbackEpisode
        seasons.getOrPut(season) { mutableListOf() }.add(Episode(item, number))
    }

    /**
     * Reads currentEpisodes on every call, so callers must notify it after changing selectedSeason
     * or seasons.
     */
    private inner class EpisodeAdapter : RecyclerView.Adapter<EpisodeAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val number: TextView = view.findViewById(R.id.txtEpisodeNumber)
            val thumb: ImageView = view.findViewById(R.id.imgEpisodeThumb)
            val title: TextView = view.findViewById(R.id.txtEpisodeTitle)
            val duration: TextView = view.findViewById(R.id.txtEpisodeDuration)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_episode, parent, false)
            return Holder(view)
        }

        override fun getItemCount(): Int = currentEpisodes().size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val episode = currentEpisodes()[position]
            holder.number.text = episode.number.toString()
            holder.title.text = episode.item.title
            // Shows the text after the bullet as the duration; with no bullet, it shows the whole
            // uploaderName trimmed.
            val duration = episode.item.uploaderName.substringAfter("•", "").trim()
            holder.duration.text = duration.ifBlank {
                episode.item.uploaderName.substringBefore("•").trim()
            }
            Glide.with(holder.thumb)
                .load(episode.item.thumbnail).centerCrop().into(holder.thumb)
            holder.itemView.setOnClickListener {
                // The position is read at click time rather than captured at bind, so it stays
                // correct after refreshes; NO_POSITION clicks are ignored.
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    playEpisode(selectedSeason, pos, 0L)
                }
            }
        }
    }

    companion object {
        /**
         * Intent extra keys that callers use to open this screen; MODE_ANIMATION selects the flat
         * parts list.
         */
        const val EXTRA_TITLE = "SERIES_TITLE"
        const val EXTRA_THUMB = "SERIES_THUMB"
        const val EXTRA_PLAYLIST = "SERIES_PLAYLIST"
        const val EXTRA_HL = "SERIES_HL"
        const val EXTRA_GL = "SERIES_GL"
        const val EXTRA_MODE = "SERIES_MODE"
        const val MODE_ANIMATION = "animation"

        /**
         * Tried in order, and the first pattern that matches wins. They cover "S1E2", "1x2", and a
         * season word followed within 30 characters by an episode word in several languages.
         */
        private val paired = listOf(
            Regex("(?i)\\bS(\\d{1,2})\\s*E(\\d{1,3})\\b"),
            Regex("(?i)\\b(\\d{1,2})\\s*[x×]\\s*(\\d{1,3})\\b"),
            Regex("(?i)season\\s*(\\d{1,2}).{0,30}episode\\s*(\\d{1,3})"),
            Regex("(?i)სეზონი\\s*(\\d{1,2}).{0,30}სერია\\s*(\\d{1,3})"),
            Regex("(?i)сезон\\s*(\\d{1,2}).{0,30}сери[яі]\\s*(\\d{1,3})")
        )
        /**
         * Captures up to three digits after an episode word in several languages.
         */
        private val episodePattern = Regex("(?i)(?:episode|эпизод|сери[яі]|სერია|bölüm|folge|episodio|épisode)\\s*(\\d{1,3})")
        /**
         * Captures up to two digits after a season word; cleanShowName also removes these matches.
         */
        private val seasonPattern = Regex("(?i)(?:season|სეზონი|сезон|staffel|temporada|saison|sezon)\\s*(\\d{1,2})")
        /**
         * Group 1 matches a number after the word, as in "Part 2"; group 2 matches a number before
         * it, as in "2nd part".
         */
        private val partPattern = Regex("(?i)(?:part|ნაწილი|часть|partie|teil|parte)\\s*(\\d{1,2})|(?i)\\b(\\d{1,2})\\s*(?:st|nd|rd|th)?\\s*(?:part|ნაწილი)\\b")
        /**
         * Marketing and format words removed from titles before show names are compared.
         */
        private val junkWords = Regex(
            "(?i)\\b(full|complete|movie|film|animated|animation|cartoon|мультфильм|ანიმაცია|" +
                "playlist|episodes|all episodes|სრული|official|hd|4k)\\b"
        )

        /**
         * A match whose groups don't parse falls through to the next pattern; null when none
         * yields both numbers.
         */
        private fun pairedSeasonEpisode(title: String): Pair<Int, Int>? {
            for (regex in paired) {
                val match = regex.find(title) ?: continue
                val season = match.groupValues[1].toIntOrNull() ?: continue
                val episode = match.groupValues[2].toIntOrNull() ?: continue
                return season to episode
            }
            return null
        }

        private fun episodeNumber(title: String): Int? =
            episodePattern.find(title)?.groupValues?.get(1)?.toIntOrNull()

        internal fun seasonNumber(title: String): Int? =
            seasonPattern.find(title)?.groupValues?.get(1)?.toIntOrNull()

        /** "Part 2", "ნაწილი 2", "2nd part"... Used to order animations. */
        fun partNumber(title: String): Int? {
            // Takes the first non-blank group of each match and keeps the first value in 1..20.
            // "Part 25" is skipped, and the search moves on to a later match.
            return partPattern.findAll(title)
                .mapNotNull { it.groupValues.drop(1).firstOrNull { g -> g.isNotBlank() }?.toIntOrNull() }
                .firstOrNull { it in 1..20 }
        }

        /**
         * Same list extraction as in load; empty when the URL has no "list=".
         */
        internal fun playlistId(item: YouTubeItem): String =
            item.url.substringAfter("list=", "").substringBefore("&").trim()

        /**
         * Steps run in order: junk words, season labels, part labels, 19xx/20xx years, brackets
         * and pipes, then whitespace collapse. For example, "Show Name Season 2 (2019) | Full HD"
         * becomes "Show Name".
         */
        fun cleanShowName(title: String): String {
            var clean = title.replace(junkWords, " ")
            clean = clean.replace(seasonPattern, " ")
            clean = clean.replace(partPattern, " ")
            clean = clean.replace(Regex("(?:19|20)\\d{2}"), " ")
            clean = clean.replace(Regex("[|#\\[\\]()]+"), " ")
            return clean.replace(Regex("\\s+"), " ").trim()
        }

        /** Lowercased cleanShowName with punctuation collapsed to spaces, capped at 48 chars. */
        fun franchiseKey(title: String): String = cleanShowName(title)
            .lowercase(Locale.ROOT)
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()
            .take(48)

        private fun showKey(title: String): String = franchiseKey(title)

        /**
         * After key normalization, two titles match when equal or when either contains the other,
         * e.g. "the office" and "office". A blank key never matches.
         */
        internal fun sameShow(candidate: String, showName: String): Boolean {
            val left = showKey(candidate)
            val right = showKey(showName)
            if (left.isBlank() || right.isBlank()) return false
            return left == right || left.contains(right) || right.contains(left)
        }

        /**
         * Tolerant match for animation parts: at least half of the franchise's
         * longer words must match (or prefix-match) a word of the candidate.
         */
        private fun sameFranchise(candidate: String, franchise: String): Boolean {
            // For example, franchise "Ice Age Collision Course" has four words longer than two
            // letters, so it needs 2 hits. "Ice Age 2" hits "ice" and "age" and matches.
            val left = franchiseKey(candidate)
            val right = franchiseKey(franchise)
            if (left.isBlank() || right.isBlank()) return false
            if (left == right) return true
            val parts = left.split(" ").filter { it.length > 2 }
            val key = right.split(" ").filter { it.length > 2 }
            if (key.isEmpty()) return false
            val hits = key.count { word -> parts.any { it == word || it.startsWith(word) || word.startsWith(it) } }
            return hits >= (key.size + 1) / 2 && hits > 0
        }

        /** One item per franchise, keeping the earliest Part of each group. */
        fun firstPartOfFranchise(items: List<YouTubeItem>): List<YouTubeItem> =
            items.groupBy { franchiseKey(it.title).ifBlank { it.url } }
                .map { (_, group) -> group.minBy { partNumber(it.title) ?: Int.MAX_VALUE } }
    }
}
