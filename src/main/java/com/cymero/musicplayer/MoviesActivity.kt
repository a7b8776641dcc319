/*
 * Shows a two-column grid of video titles from YouTubeRepository, narrowed by a category chip, a
 * language entry, an optional year range and typed search text. Every control ends in showPage. It
 * either shows the MovieCatalog entry saved for the chip and language, or calls loadMovies or
 * refreshCatalog to fetch titles, filter them through movieOrNull and save them back. The movies
 * list backs the adapter. A coroutine may write to it only while its captured id still equals
 * requestId, and loadingMore blocks overlapping page appends. Tapping a title opens a series
 * detail screen or the full player.
 */
package com.cymero.musicplayer

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextPaint
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cymero.musicplayer.adapters.MovieAdapter
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.network.YouTubeRepository
import com.cymero.musicplayer.utils.AppConfigManager
import com.cymero.musicplayer.utils.PlayerManager
import com.cymero.musicplayer.utils.PosterImages
import com.cymero.musicplayer.utils.ThemeManager
import com.cymero.musicplayer.utils.WatchProgress
import java.util.Calendar
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Builds its views only when full mode is enabled; otherwise it closes at once in onCreate.
 */
class MoviesActivity : CymeRoActivity() {

    /**
     * One entry of the language popup: label is the row text, hl and gl go to the repository and
     * are part of the catalogue key, and currentQuery picks one of the four query seeds by chip
     * (POPULAR, NEW and MOVIES all use query).
     */
    private data class MovieLanguage(
        val label: String,
        val hl: String,
        val gl: String,
        val query: String,
        val seriesQuery: String,
        val animationQuery: String,
        val docQuery: String
    )

    /**
     * Selected category; its name is the catalogue key, and addChip and styleChips map it to and
     * from the string keys of buildChips.
     */
    private enum class MovieChip { MOVIES, SERIES, ANIMATION, EDUCATIONAL, POPULAR, NEW }

    /**
     * Popup positions map straight to these indices, so order matters; index 0 is the starting
     * language.
     */
    private val languages = listOf(
        MovieLanguage("ყველა ენა", "en", "US", "full movie", "tv series", "animated movie full", "documentary"),
        MovieLanguage("ქართული", "ka", "GE", "ქართული ფილმი სრული", "ქართული სერიალი", "ქართული ანიმაცია სრული", "დოკუმენტური ფილმი"),
        MovieLanguage("რუსული", "ru", "RU", "фильм полный", "сериал все серии", "мультфильм полный", "документальный фильм"),
        MovieLanguage("ინგლისური", "en", "US", "english full movie", "english tv series", "english animated movie", "english documentary"),
        MovieLanguage("თურქული", "tr", "TR", "türk filmi full", "türk dizisi", "türk animasyon filmi", "belgesel"),
        MovieLanguage("უკრაინული", "uk", "UA", "фільм повний", "серіал", "український мультфільм", "документальний філь\u10db"),
        MovieLanguage("გერმანული", "de", "DE", "ganzer film deutsch", "serie deutsch", "animationsfilm deutsch", "dokumentation"),
        MovieLanguage("ესპანური", "es", "ES", "película completa", "serie completa", "película animada completa", "documental"),
        MovieLanguage("ფრანგული", "fr", "FR", "film complet", "série complète", "film d'animation complet", "documentaire"),
        MovieLanguage("იტალიური", "it", "IT", "film completo", "serie tv completa", "film animato completo", "documentario"),
        MovieLanguage("პორტუგალიური", "pt", "BR", "filme completo", "série completa", "filme de animação completo", "documentário"),
        MovieLanguage("არაბული", "ar", "SA", "فيلم كامل", "مسلسل كامل", "فيلم رسوم كامل", "فيلم وثائقي"),
        MovieLanguage("სპარსული", "fa", "IR", "\u0641\u06cc\u0644\u0645 \u06a9\u0627\u0645\u0644", "\u0633\u0631\u06cc\u0627\u0644 \u06a9\u0627\u0645\u0644", "\u0627\u0646\u06cc\u0645\u06cc\u0634\u0646 \u06a9\u0627\u0645\u0644", "مستند"),
        MovieLanguage("ჰინდი", "hi", "IN", "हिंदी फिल्म पूरी", "हिंदी सीरीज", "हिंदी एनिमेशन फिल्म", "डॉक्यूमेंट्री"),
        MovieLanguage("იაპონური", "ja", "JP", "映画 フル", "ドラマ 全話", "アニメ映画 フル", "ドキュメンタリー"),
        MovieLanguage("კორეული", "ko", "KR", "영화 풀", "드라마 완결", "애니메이션 영화", "다큐멘터리"),
        MovieLanguage("ჩინური", "zh", "TW", "完整电影", "电视剧 全集", "动画电影 完整", "纪录片"),
        MovieLanguage("პოლონური", "pl", "PL", "film cały", "serial cały", "film animowany cały", "film dokumentalny"),
        MovieLanguage("სომხური", "hy", "AM", "\u10e4\u10d8\u10da\u10db \u0561\u0574\u0562\u0578\u0572\u057b\u0561\u056f\u0561\u0576", "սերիալ", "\u0561\u0576\u10d8\u10db\u0561\u0581\u10d8\u0578\u0576 \u0586\u10d8\u10da\u0574", "վավերագրական"),
        MovieLanguage("აზერბაიჯანული", "az", "AZ", "film tam", "serial", "animasiya filmi", "sənədli film"),
        MovieLanguage("ებრაული", "he", "IL", "סרט מלא", "סדרה מלאה", "סרט אנימציה", "סרט תיעודי"),
        MovieLanguage("ბერძნული", "el", "GR", "ταινία πλήρης", "σειρά", "ταινία κινουμένων σχεδίων", "ντοκιμαντέρ"),
        MovieLanguage("რუმინული", "ro", "RO", "film complet", "serial complet", "film de animație", "documentar"),
        MovieLanguage("ჩეხური", "cs", "CZ", "celý film", "seriál", "animovaný film", "dokument"),
        MovieLanguage("უნგრული", "hu", "HU", "teljes film", "sorozat", "animációs film", "dokumentumfilm"),
        MovieLanguage("ნიდერლანდური", "nl", "NL", "volle film", "serie", "animatiefilm", "documentaire"),
        MovieLanguage("შვედური", "sv", "SE", "hel film", "tv-serie", "animerad film", "dokumentär"),
        MovieLanguage("ტაილანდური", "th", "TH", "หนังเต็มเรื่อง", "ซีรีส์", "หนังการ์ตูนเต็มเรื่อง", "สารคดี"),
        MovieLanguage("ვიეტნამური", "vi", "VN", "phim đầy đủ", "phim bộ", "phim hoạt hình", "phim tài liệu"),
        MovieLanguage("ინდონეზიური", "id", "ID", "film lengkap", "serial tv", "film animasi lengkap", "film dokumenter"),
        MovieLanguage("ბულგარული", "bg", "BG", "пълен филм", "сериал", "анимационен филм", "документален филм"),
        MovieLanguage("სერბული", "sr", "RS", "цео филм", "серија", "анимирани филм", "документарни филм")
    )

    private lateinit var searchField: EditText
    private lateinit var chipRow: LinearLayout
    private lateinit var sectionTitle: TextView
    private lateinit var recycler: RecyclerView
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var emptyView: TextView
    private lateinit var yearPanel: View
    private lateinit var yearButton: TextView
    private lateinit var yearFromView: TextView
    private lateinit var yearToView: TextView

    /**
     * This same list instance is handed to MovieAdapter, so every change to it must be followed by
     * a notify call on the adapter.
     */
    private val movies = mutableListOf<YouTubeItem>()
    /**
     * Key and view of each chip, rebuilt by buildChips and recoloured by styleChips.
     */
    private val chipViews = mutableListOf<Pair<String, TextView>>()
    private var selectedChip = MovieChip.MOVIES
    private var languageIndex = 0
    /**
     * Both bounds start at the current year but only affect queries once applyYears sets
     * yearFilter.
     */
    private var yearFrom = Calendar.getInstance().get(Calendar.YEAR)
    private var yearTo = Calendar.getInstance().get(Calendar.YEAR)
    private var yearFilter = false
    private var yearPanelOpen = false
    /**
     * Each new non-append load bumps this; a coroutine compares its captured copy to it and drops
     * its results once a newer request has started.
     */
    private var requestId = 0
    private var searchJob: Job? = null
    /**
     * Holds only the last non-append load, so appends are never cancelled through it.
     */
    private var loadJob: Job? = null
    /**
     * True only while an append page is in flight; the scroll listener and loadMovies check it to
     * avoid stacking appends.
     */
    private var loadingMore = false
    private var languagePopup: PopupWindow? = null
    private var sessionOpened = false

    /** Picks the suffix used by rotatedQuery; advanced on each pull-to-refresh. */
    private var refreshSeed = (System.currentTimeMillis() % 1_000).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must return right after finish, before setContentView, otherwise the lateinit views
        // below would be used uninitialised.
        if (!AppConfigManager.isFullModeEnabled(this)) {
            finish()
            return
        }
        setContentView(R.layout.activity_movies)

        searchField = findViewById(R.id.edtMovieSearch)
        chipRow = findViewById(R.id.movieChipRow)
        sectionTitle = findViewById(R.id.txtMovieSection)
        recycler = findViewById(R.id.recyclerMovies)
        refreshLayout = findViewById(R.id.movieRefresh)
        emptyView = findViewById(R.id.txtMovieEmpty)
        yearPanel = findViewById(R.id.yearPanel)
        yearButton = findViewById(R.id.btnMovieYears)
        yearFromView = findViewById(R.id.txtYearFrom)
        yearToView = findViewById(R.id.txtYearTo)

        // The year labels show the current year until the user picks others.
        yearFromView.text = yearFrom.toString()
        yearToView.text = yearTo.toString()
        yearFromView.setOnClickListener { pickYear(true) }
        yearToView.setOnClickListener { pickYear(false) }
        findViewById<TextView>(R.id.btnYearApply).setOnClickListener { applyYears() }
        // Restyling is needed here because the year button's colour depends on yearPanelOpen.
        yearButton.setOnClickListener {
            yearPanelOpen = !yearPanelOpen
            yearPanel.visibility = if (yearPanelOpen) View.VISIBLE else View.GONE
            styleChips()
        }
        findViewById<View>(R.id.btnMovieLanguage).setOnClickListener { showLanguages() }
        setupSupportButton()

        val accent = ThemeManager.getSpec(this).primary
        refreshLayout.setColorSchemeColors(accent)
        refreshLayout.setProgressBackgroundColorSchemeColor(Color.parseColor("#1B2430"))
        // A pull on the plain catalogue rotates the query in showPage; with a filter or search
        // text it simply reloads.
        refreshLayout.setOnRefreshListener { showPage(refresh = true) }

        val gridLayout = GridLayoutManager(this, 2)
        recycler.layoutManager = gridLayout
        recycler.adapter = MovieAdapter(movies) { openMovie(it) }
        // Endless scroll: fires on downward scrolls only, once the last visible position is within
        // four of the end, e.g. 20 titles and position 16 visible gives 16 >= 16 and loads the
        // next page.
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy <= 0 || loadingMore || movies.isEmpty()) return
                val last = gridLayout.findLastVisibleItemPosition()
                if (last >= movies.size - 4) loadMovies(append = true)
            }
        })

        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Each edit cancels the previous launch and starts a new page for the text;
                // loadMovies then bumps requestId, so results of the superseded search are
                // discarded.
                searchJob?.cancel()
                searchJob = lifecycleScope.launch { showPage(refresh = false) }
            }
        })

        // Chips are built before the first page so styleChips has set the section title and year
        // button.
        buildChips()
        showPage(refresh = false)
        MovieCatalog.warm(this)
    }

    override fun onResume() {
        super.onResume()
        SupportShareHelper.onHostResumed(this)
    }

    private fun setupSupportButton() {
        val supportBtn = findViewById<View>(R.id.btnSupportApp)
        // Plays a short press-and-release scale animation and opens the support sheet only after
        // it finishes.
        supportBtn.setOnClickListener { v ->
            v.animate().scaleX(0.97f).scaleY(0.97f).setDuration(80).withEndAction {
                v.animate().scaleX(1f).scaleY(1f).setDuration(120).withEndAction {
                    SupportShareHelper.show(this)
                }.start()
            }.start()
        }
    }

    /**
     * Clears both the row and chipViews first, so calling it again never doubles the chips; the
     * keys here must match the strings used in addChip and styleChips.
     */
    private fun buildChips() {
        chipRow.removeAllViews()
        chipViews.clear()
        val density = resources.displayMetrics.density
        listOf(
            "movies" to getString(R.string.movies_section_all),
            "series" to getString(R.string.movies_series),
            "animation" to getString(R.string.movies_animation),
            "educational" to getString(R.string.movies_educational),
            "popular" to getString(R.string.movies_popular),
            "new" to getString(R.string.movies_new)
        ).forEachIndexed { index, (key, label) ->
            addChip(key, label, withGap = index > 0, dp(density, 8))
        }
        styleChips()
    }

    /**
     * Truncates toward zero, e.g. 8 at density 2.75 gives 22 pixels.
     */
    private fun dp(density: Float, value: Int) = (value * density).toInt()

    private fun addChip(key: String, label: String, withGap: Boolean, gap: Int) {
        val view = TextView(this).apply {
            text = label
            textSize = 13f
            setTextColor(Color.WHITE)
            val density = resources.displayMetrics.density
            setPadding(
                (14f * density).toInt(),
                (8f * density).toInt(),
                (14f * density).toInt(),
                (8f * density).toInt()
            )
            // A chip tap closes the year panel but keeps any active year filter, then reloads
            // without refresh; unknown keys fall back to MOVIES.
            setOnClickListener {
                yearPanelOpen = false
                yearPanel.visibility = View.GONE
                selectedChip = when (key) {
                    "series" -> MovieChip.SERIES
                    "animation" -> MovieChip.ANIMATION
                    "educational" -> MovieChip.EDUCATIONAL
                    "popular" -> MovieChip.POPULAR
                    "new" -> MovieChip.NEW
                    else -> MovieChip.MOVIES
                }
                styleChips()
                showPage(refresh = false)
            }
        }
        chipViews += key to view
        // Every chip but the first gets the start margin, spacing them evenly.
        chipRow.addView(view, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).also { lp -> if (withGap) lp.marginStart = gap })
    }

    /**
     * Derives the selected key from selectedChip, then recolours all chips, relabels the year
     * button and sets the section title; call it after any change to the chip, year filter or
     * panel state.
     */
    private fun styleChips() {
        val accent = ThemeManager.getSpec(this).primary
        val selectedKey = when (selectedChip) {
            MovieChip.SERIES -> "series"
            MovieChip.ANIMATION -> "animation"
            MovieChip.EDUCATIONAL -> "educational"
            MovieChip.POPULAR -> "popular"
            MovieChip.NEW -> "new"
            else -> "movies"
        }
        chipViews.forEach { (key, chip) ->
            val selected = key == selectedKey
            chip.background = GradientDrawable().apply {
                cornerRadius = resources.displayMetrics.density * 18f
                setColor(if (selected) accent else Color.parseColor("#243041"))
            }
        }
        // With a filter the label reads e.g. "2010–2015", or just "2012" when both bounds are
        // equal.
        yearButton.text = when {
            !yearFilter -> getString(R.string.movies_years)
            yearFrom == yearTo -> yearFrom.toString()
            else -> "$yearFrom–$yearTo"
        }
        // The year button stays highlighted while its panel is open or a filter is in force.
        val open = yearPanelOpen || yearFilter
        yearButton.background = GradientDrawable().apply {
            cornerRadius = resources.displayMetrics.density * 22f
            setColor(if (open) accent else Color.parseColor("#1B2430"))
        }
        sectionTitle.text = when (selectedChip) {
            MovieChip.SERIES -> getString(R.string.movies_section_series)
            MovieChip.ANIMATION -> getString(R.string.movies_section_animation)
            MovieChip.EDUCATIONAL -> getString(R.string.movies_section_educational)
            MovieChip.POPULAR -> getString(R.string.movies_section_popular)
            MovieChip.NEW -> getString(R.string.movies_section_new)
            else -> getString(R.string.movies_section_all)
        }
    }

    private fun pickYear(isFrom: Boolean) {
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        // Years run from the current year down to 1995, newest first.
        val years = (currentYear downTo 1995).map { it.toString() }.toTypedArray()
        val selected = if (isFrom) yearFrom else yearTo
        // A stored year missing from the list gives -1, coerced to 0, so the dialog then checks
        // the current year.
        val checked = years.indexOf(selected.toString()).coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(if (isFrom) R.string.movies_year_from else R.string.movies_year_to)
            .setSingleChoiceItems(years, checked) { dialog, which ->
                val value = years[which].toInt()
                // Picking only updates the stored bound and its label; nothing reloads until
                // applyYears.
                if (isFrom) {
                    yearFrom = value
                    yearFromView.text = value.toString()
                } else {
                    yearTo = value
                    yearToView.text = value.toString()
                }
                dialog.dismiss()
            }
            .show()
    }

    private fun applyYears() {
        // Reversed bounds are swapped, e.g. from 2020 and to 2010 become 2010..2020, so
        // movieOrNull gets a valid range.
        if (yearFrom > yearTo) {
            val temp = yearFrom; yearFrom = yearTo; yearTo = temp
            yearFromView.text = yearFrom.toString()
            yearToView.text = yearTo.toString()
        }
        yearFilter = true
        yearPanelOpen = false
        yearPanel.visibility = View.GONE
        styleChips()
        showPage(refresh = false)
    }

    /** Compact popup language picker. */
    private fun showLanguages() {
        // Tapping the language button while the popup is open closes it instead of opening a
        // second one.
        if (languagePopup?.isShowing == true) {
            languagePopup?.dismiss()
            return
        }
        val theme = ThemeManager.getSpec(this)
        val labels = languages.map { it.label }
        val density = resources.displayMetrics.density
        // Width hugs the longest label plus padding, capped to the screen width.
        val textPaint = TextPaint().apply { textSize = 15.5f * density }
        val longest = labels.fold(0f) { acc, s -> maxOf(acc, textPaint.measureText(s)) }
        // E.g. a 200px longest label at density 2 gives 200 + 172 = 372px, unless 74% of the
        // screen width is smaller.
        val panelWidth = (longest + 86f * density).toInt().coerceAtMost(
            (resources.displayMetrics.widthPixels * 0.74f).toInt()
        )
        val rowHeight = (48f * density).toInt()
        // One 48dp row per language, capped at 62% of screen height; beyond that the list scrolls.
        val panelHeight = (labels.size * rowHeight)
            .coerceAtMost((resources.displayMetrics.heightPixels * 0.62f).toInt())

        val list = ListView(this).apply {
            adapter = object : BaseAdapter() {
                override fun getCount() = labels.size
                override fun getItem(position: Int): Any = labels[position]
                override fun getItemId(position: Int) = position.toLong()
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    // Reuses the recycled row when it is a TextView; the active language is tinted
                    // with the theme colour.
                    val row = convertView as? TextView ?: TextView(this@MoviesActivity)
                    row.text = labels[position]
                    row.textSize = 15.5f
                    row.gravity = Gravity.CENTER_VERTICAL
                    row.minHeight = (48f * density).toInt()
                    row.setTextColor(if (position == languageIndex) theme.primary else Color.WHITE)
                    return row
                }
            }
            divider = null
            selector = ColorDrawable(Color.TRANSPARENT)
            setBackgroundColor(Color.TRANSPARENT)
            isVerticalScrollBarEnabled = false
        }
        val panel = FrameLayout(this).apply {
            background = GradientDrawable().apply {
                setColor(theme.card)
                cornerRadius = 22f * density
                setStroke(
                    (1.5f * density).toInt(),
                    Color.argb(110, Color.red(theme.primary), Color.green(theme.primary), Color.blue(theme.primary))
                )
            }
            outlineProvider = ViewOutlineProvider.BACKGROUND
            clipToOutline = true
            val pad = (6f * density).toInt()
            setPadding(pad, pad, pad, pad)
            addView(list, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        // Adds the 6dp top and bottom padding so the list area itself is panelHeight tall; the
        // popup takes focus.
        val popup = PopupWindow(
            panel, panelWidth, panelHeight + 2 * (6f * density).toInt(), true
        ).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isOutsideTouchable = true
            elevation = 18f * density
            // Clearing the reference lets the next button tap build a fresh popup.
            setOnDismissListener { languagePopup = null }
        }
        // Choosing a language keeps the chip, year filter and search text, and reloads the page.
        list.setOnItemClickListener { _, _, position, _ ->
            languageIndex = position
            popup.dismiss()
            showPage(refresh = false)
        }
        languagePopup = popup
        // Drops 6dp below the language button, aligned to its end edge.
        popup.showAsDropDown(findViewById(R.id.btnMovieLanguage), 0, (6f * density).toInt(), Gravity.END)
    }

    /**
     * Builds the search text, e.g. typed "matrix" with MOVIES and the first language gives "matrix
     * full movie"; POPULAR with nothing typed gives "full movie popular". NEW without a year
     * filter appends the current year. A single-year filter appends that year. A wider range adds
     * no year here and is enforced only by movieOrNull.
     */
    private fun currentQuery(): String {
        val lang = languages[languageIndex]
        val typed = searchField.text?.toString()?.trim().orEmpty()
        val seed = when (selectedChip) {
            MovieChip.SERIES -> lang.seriesQuery
            MovieChip.ANIMATION -> lang.animationQuery
            MovieChip.EDUCATIONAL -> lang.docQuery
            else -> lang.query
        }
        val base = if (typed.isEmpty()) seed else "$typed $seed"
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        // Bias the search toward the selected chip.
        val biased = when (selectedChip) {
            MovieChip.POPULAR -> "$base popular"
            MovieChip.NEW -> if (!yearFilter) "$base $currentYear" else base
            else -> base
        }
        return if (yearFilter && yearFrom == yearTo) "$biased $yearFrom" else biased
    }

    /** True when neither a year filter nor a search text is active. */
    private fun isPlainCatalog(): Boolean =
        !yearFilter && searchField.text?.toString()?.trim().orEmpty().isEmpty()

    /** Opens the current chip/language: shows the saved catalogue when there is one,
     *  otherwise loads from the network; a pull on the plain catalogue refreshes it. */
    private fun showPage(refresh: Boolean) {
        val lang = languages[languageIndex]

        // A pull on the plain catalogue always refetches with the next facet, bypassing the saved
        // copy; other pulls fall through to loadMovies.
        if (refresh && isPlainCatalog()) {
            // Rotate the query suffix for a different result set.
            refreshSeed++
            refreshLayout.isRefreshing = true
            refreshCatalog(replace = true)
            return
        }

        // Searches and year filters never use the saved catalogue.
        val cached = if (isPlainCatalog())
            MovieCatalog.peek(this, selectedChip.name, lang.hl)
        else emptyList()

        // Cancelling and bumping requestId stops a load still running for the previous chip or
        // language from overwriting the saved titles shown here.
        if (cached.isNotEmpty()) {
            // A load still running for the previous chip or language is made stale.
            loadJob?.cancel()
            requestId++
            movies.clear()
            movies.addAll(PosterImages.arrange(cached))
            PosterImages.preload(this, movies, 30)
            recycler.adapter?.notifyDataSetChanged()
            emptyView.visibility = View.GONE
            refreshLayout.isRefreshing = false
            sessionOpened = true
            return
        }
        // Without a saved copy the page is fetched fresh, replacing the current titles.
        if (refresh) refreshLayout.isRefreshing = true
        sessionOpened = true
        loadMovies(append = false)
    }

    /** Refetches a rotated variant of the query and either replaces the shown
     *  titles or merges the new ones into them. */
    private fun refreshCatalog(replace: Boolean) {
        // A filter or search text makes rotation meaningless, so an ordinary load runs instead.
        if (!isPlainCatalog()) { loadMovies(append = false); return }
        loadJob?.cancel()
        val id = ++requestId
        val lang = languages[languageIndex]
        val chip = selectedChip
        val base = currentQuery()
        val query = rotatedQuery(base)
        // Minimum minutes per chip for mm:ss durations; the same table is in loadMovies and the
        // two must agree.
        val minMinutes = when (chip) {
            MovieChip.SERIES -> 15
            MovieChip.ANIMATION, MovieChip.EDUCATIONAL -> 20
            else -> 40
        }
        lifecycleScope.launch {
            // A failed fetch counts as no results, so the titles already shown stay.
            val fetched = try {
                findTitles(query, lang.hl, lang.gl, append = false)
                    .mapNotNull { movieOrNull(it, 0, 0, minMinutes) }
            } catch (_: Exception) { emptyList() }
            // Results are dropped if the chip, language or text changed while fetching.
            if (id != requestId) return@launch

            // An empty fetch leaves both the grid and the saved catalogue untouched.
            if (fetched.isNotEmpty()) {
                // Replace mode keeps the first 120 titles after removing repeated URLs; otherwise
                // MovieCatalog.merge combines old and new.
                val merged = if (replace)
                    fetched.distinctBy { it.url }.take(120)
                else
                    MovieCatalog.merge(movies.toList(), fetched)
                val arranged = PosterImages.arrange(merged)
                PosterImages.preload(this@MoviesActivity, arranged, 30)
                movies.clear()
                movies.addAll(arranged)
                recycler.adapter?.notifyDataSetChanged()
                // The chip and language captured before launch are used, so the save goes under
                // the key that was fetched.
                MovieCatalog.replace(this@MoviesActivity, chip.name, lang.hl, arranged)
            }
            refreshLayout.isRefreshing = false
            emptyView.visibility = if (movies.isEmpty()) View.VISIBLE else View.GONE
            // Clearing loadingMore lets endless scroll run again after a refresh.
            loadingMore = false
        }
    }

    /** Appends a different facet word per refresh. */
    private fun rotatedQuery(base: String): String {
        val facets = listOf(
            "popular", "best", "top", "new", "trending",
            "2024", "2025", "2026", "complete", "full"
        )
        // E.g. a refreshSeed of 438 picks 438 % 10 = 8, "complete"; each pull moves to the next
        // facet and wraps after the last.
        val facet = facets[refreshSeed % facets.size]
        return "$base $facet"
    }

    private fun loadMovies(append: Boolean) {
        // Only one append runs at a time; a non-append load always proceeds.
        if (append && loadingMore) return
        // A fresh load supersedes everything running, so any in-flight append is dropped by the id
        // check too.
        if (!append) {
            loadJob?.cancel()
            requestId++
        }

        // The flag is set only for appends, so a full reload never blocks endless scroll.
        loadingMore = append
        val id = requestId
        val lang = languages[languageIndex]
        val query = currentQuery()
        // Zero means no year filter to movieOrNull.
        val from = if (yearFilter) yearFrom else 0
        val to = if (yearFilter) yearTo else 0
        val minMinutes = when (selectedChip) {
            MovieChip.SERIES -> 15
            MovieChip.ANIMATION, MovieChip.EDUCATIONAL -> 20
            else -> 40
        }
        // Captured now, so the save decision matches the query actually sent.
        val cacheable = isPlainCatalog()

        if (!append) {
            // The spinner shows only on an empty grid, so a reload doesn't cover titles already
            // visible.
            if (movies.isEmpty()) refreshLayout.isRefreshing = true
            emptyView.visibility = View.GONE
        }

        val job = lifecycleScope.launch {
            try {
                val fresh = findTitles(query, lang.hl, lang.gl, append)
                    .mapNotNull { movieOrNull(it, from, to, minMinutes) }
                // A newer non-append load has bumped requestId, so these results belong to an old
                // query.
                if (id != requestId) return@launch

                if (append) {
                    if (fresh.isNotEmpty()) {
                        // Seeded with the shown URLs, add returns false for repeats, which also
                        // removes duplicates within the new page.
                        val known = movies.mapTo(HashSet()) { it.url }
                        val unique = fresh.filter { known.add(it.url) }
                        if (unique.isNotEmpty()) {
                            movies.addAll(unique)
                            // The new rows are notified at the end, where they were appended.
                            recycler.adapter?.notifyItemRangeInserted(
                                movies.size - unique.size,
                                unique.size
                            )
                            // The whole grown list is saved, so reopening the chip later restores
                            // all pages.
                            if (cacheable) MovieCatalog.replace(this@MoviesActivity, selectedChip.name, lang.hl, movies.toList())
                        }
                    }
                } else {
                    // A full load replaces the grid entirely with the arranged results.
                    val arranged = PosterImages.arrange(fresh)
                    PosterImages.preload(this@MoviesActivity, arranged, 30)
                    movies.clear()
                    movies.addAll(arranged)
                    recycler.adapter?.notifyDataSetChanged()
                    // An empty result is never saved, keeping any earlier catalogue.
                    if (cacheable && movies.isNotEmpty()) {
                        MovieCatalog.replace(this@MoviesActivity, selectedChip.name, lang.hl, movies.toList())
                    }
                }
            } catch (_: Exception) {
            } finally {
                // Only the current request may touch the spinner and empty view, so a stale job
                // cannot hide a newer load's spinner.
                if (id == requestId) {
                    refreshLayout.isRefreshing = false
                    emptyView.visibility = if (movies.isEmpty()) View.VISIBLE else View.GONE
                }
                loadingMore = false
            }
        }
        // Only full loads are tracked, so the next full load can cancel them.
        if (!append) loadJob = job
    }

    /**
     * The series chip uses the series search; every other chip uses the movie search, with append
     * passed through to the repository.
     */
    private suspend fun findTitles(
        query: String,
        hl: String,
        gl: String,
        append: Boolean
    ): List<YouTubeItem> =
        if (selectedChip == MovieChip.SERIES)
            YouTubeRepository.searchSeries(query, hl, gl, append)
        else YouTubeRepository.searchMovies(query, hl, gl, append)

    /**
     * Returns the item if it passes the year range, chip keywords and minimum length, or null to
     * drop it.
     */
    private fun movieOrNull(item: YouTubeItem, from: Int, to: Int, minMinutes: Int): YouTubeItem? {
        if (from != 0) {
            // With a filter, any 19xx or 20xx number in the title inside the range keeps it, e.g.
            // "Film (2012)" passes 2010..2015; titles with no such number are dropped.
            val years = Regex("(?:19|20)\\d{2}").findAll(item.title)
                .map { it.value.toInt() }.toList()
            if (years.none { it in from..to }) return null
        }
        if (!matchesMovieChip(item)) return null
        // Playlists have no single duration, so they skip the length check.
        if (item.isPlaylist) return item
        // The duration follows "•" in uploaderName, e.g. "Channel • 95:12" splits to 95 and 12 and
        // passes a 40-minute minimum. "1:45:00" has three parts and passes, and no "•" gives one
        // empty part, which also passes.
        val duration = item.uploaderName.substringAfter("•", "").trim()
        val parts = duration.split(":")
        // Only "mm:ss" durations are checked against the minimum; longer formats pass.
        val longEnough = when (parts.size) {
            2 -> (parts[0].toIntOrNull() ?: 0) >= minMinutes
            else -> true
        }
        return if (longEnough) item else null
    }

    /**
     * Matches keywords as substrings of the lowercased title plus uploader text, so partial stems
     * also match longer words.
     */
    private fun matchesMovieChip(item: YouTubeItem): Boolean {
        val text = "${item.title} ${item.uploaderName}".lowercase()
        return when (selectedChip) {
            MovieChip.SERIES -> {
                val keys = listOf(
                    "series", "сериал", "სერიალ", "episode", "сезон", "season",
                    "დრამა სერიალ", "tv show", "დრამა"
                )
                val fullTitleKeys = listOf("full movie", "полный фильм", "სრული ფილმი", "complete movie")
                // A playlist counts as a series even without any keyword; a full-movie title does not.
                (keys.any { text.contains(it) } && fullTitleKeys.none { text.contains(it) }) || item.isPlaylist
            }
            MovieChip.ANIMATION -> {
                // Animation needs an animation keyword and none of the live-action or documentary
                // words.
                val keys = listOf(
                    "animat", "cartoon", "мульт", "ანიმაც", "anime", "cgi",
                    "pixar", "disney", "illumination", "dreamworks"
                )
                val rejectKeys = listOf("live action", "документаль", "documentary")
                keys.any { text.contains(it) } && rejectKeys.none { text.contains(it) }
            }
            MovieChip.EDUCATIONAL -> {
                // Educational needs a documentary or science-type keyword and rejects obvious
                // full-movie genre titles.
                val keys = listOf(
                    "document", "документаль", "დოკუმენტ", "educational", "history of",
                    "science", "nature", "biography", "explainer"
                )
                val rejectKeys = listOf("horror movie", "comedy full movie", "action full movie")
                keys.any { text.contains(it) } && rejectKeys.none { text.contains(it) }
            }
            else -> {
                // Drop Shorts and trailer reaction / review clips.
                val notNew = listOf("#shorts", "trailer reaction", "movie review", "explained ending")
                notNew.none { text.contains(it) }
            }
        }
    }

    private fun openMovie(item: YouTubeItem) {
        // Series and playlists open the detail screen, which gets the item URL as its playlist and
        // the language codes for its own lookups.
        if (selectedChip == MovieChip.SERIES || item.isPlaylist) {
            val lang = languages[languageIndex]
            startActivity(Intent(this, SeriesDetailActivity::class.java).apply {
                putExtra("SERIES_TITLE", item.title)
                putExtra("SERIES_THUMB", item.thumbnail)
                putExtra("SERIES_PLAYLIST", item.url)
                putExtra("SERIES_HL", lang.hl)
                putExtra("SERIES_GL", lang.gl)
            })
            return
        }

        val list = movies.toList()
        // The whole grid becomes the player queue starting at the tapped title; an unmatched URL
        // falls back to the first title.
        val index = list.indexOfFirst { it.url == item.url }.coerceAtLeast(0)
        PlayerManager.setPlaylist(list, index)
        // The saved watch position for this URL lets the player resume where it stopped.
        val resume = WatchProgress.positionFor(this, item.url)
        startActivity(Intent(this, FullPlayerActivity::class.java).apply {
            putExtra("VIDEO_TITLE", item.title)
            // The channel name is the uploader text before "•", without the duration.
            putExtra("VIDEO_CHANNEL", item.uploaderName.substringBefore("•").trim())
            putExtra("VIDEO_THUMBNAIL", item.thumbnail)
            putExtra("VIDEO_URL", item.url)
            putExtra("RESUME_MS", resume)
            putExtra("WATCH_KIND", "movie")
        })
    }
}
