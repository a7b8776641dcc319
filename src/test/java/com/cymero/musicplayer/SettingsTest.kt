/*
 * Drives the settings screens under Robolectric: each test builds an activity, clicks its views
 * and idles the main looper, then checks views, saved settings, recorded intents or what
 * ContentServer saw. The class hooks start ContentServer once and point the app at it, and one
 * test restarts it with its own catalogue and puts the default back in a finally block. Network
 * work runs on the app's own threads, so its results are polled for with waitFor rather than
 * expected at once.
 */
package com.cymero.musicplayer

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cymero.musicplayer.utils.LanguageManager
import com.cymero.musicplayer.utils.SoundManager
import com.cymero.musicplayer.utils.ThemeManager
import com.cymero.musicplayer.views.VerticalSeekBar
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    companion object {
        /**
         * start must come before configureApp, which copies the baseUrl that start has just set
         * for the new port.
         */
        @BeforeClass @JvmStatic fun start() { ContentServer.start(); ContentServer.configureApp() }
        @AfterClass @JvmStatic fun stop() = ContentServer.stop()
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * With 400 tries of at least 25 ms each, a wait here fails after roughly ten seconds.
     */
    private fun waitFor(what: () -> Boolean) = com.cymero.musicplayer.waitFor(400, what = what)

    /**
     * setup() runs create, start, postCreate, resume and visible, so views are laid out before any
     * click.
     */
    private fun settings(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        // The click runs its listener at once; idling then runs what the listener posted, such as
        // showing a dialog or a toast.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Started intents are recorded, not launched; this pops the oldest one and gives null when
     * none is left.
     */
    private fun started(from: Activity): Intent = shadowOf(from).nextStartedActivity

    @Test
    fun profileNameAndPhoto() {
        val a = settings()
        click(a, R.id.layoutProfile)
        // The profile dialog's view is a LinearLayout whose first child is the name field and
        // second the photo row; both steps of this test depend on that order.
        var container = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as LinearLayout
        (container.getChildAt(0) as EditText).setText("Nino Beridze")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Nino Beridze", a.findViewById<TextView>(R.id.txtProfileName).text.toString())

        click(a, R.id.layoutProfile)
        container = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as LinearLayout
        container.getChildAt(1).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val photo = Uri.parse("content://photos/1")
        // The content URI yields the 64 bytes 0..63, so the avatar file copied from it must be
        // exactly 64 bytes long.
        shadowOf(a.contentResolver).registerInputStream(photo, ByteArrayInputStream(ByteArray(64) { it.toByte() }))
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(64L, File(UserManager.getAvatarPath(a)).length())
        assertEquals(0, a.findViewById<ImageView>(R.id.imgProfile).paddingLeft)
    }

    @Test
    fun themePicker() {
        val a = settings()
        click(a, R.id.layoutTheme)
        // The theme dialog holds a ScrollView around one LinearLayout with a row per
        // ThemeManager.themes entry in list order, so a theme's index picks its row.
        val list = (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ScrollView).getChildAt(0) as LinearLayout
        assertEquals(ThemeManager.themes.size, list.childCount)
        val index = ThemeManager.themes.indexOfFirst { it.id == "forest_green" }
        list.getChildAt(index).performClick()
        assertEquals("forest_green", ThemeManager.getThemeId(app))
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    @Test
    fun themeAppliedByCymeRoActivity() {
        ThemeManager.setThemeId(app, "midnight_blue")
        val a = Robolectric.buildActivity(AppSettingsActivity::class.java).setup().get()
        val spec = ThemeManager.themes.first { it.id == "midnight_blue" }
        assertEquals(spec.windowBg, a.window.statusBarColor)
    }

    @Test
    fun autoColoursPaintLaterRowsWithTheLatestCover() {
        ThemeManager.setThemeId(app, ThemeManager.AUTO_COLORS)
        val list = RecyclerView(app).apply { layoutManager = LinearLayoutManager(app) }
        // applyToView runs while the list has no rows, so the assertion below can only pass if the
        // later row is coloured when it is added.
        ThemeManager.applyToView(app, list)
        // a cover's palette arrives after the list was painted; rows shown later take it
        val cover = ThemeManager.themes.first { it.id == "forest_green" }
        ThemeManager.setAutoLive(cover)
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = 1
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(TextView(app).apply { setTextColor(Color.parseColor("#AAAAAA")) }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
        }
        // Measuring with unspecified specs and laying out at 1000×1000 make the RecyclerView
        // create and bind its one row, which becomes child 0 and starts grey.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        assertEquals(cover.accent, (list.getChildAt(0) as TextView).currentTextColor)
    }

    @Test
    fun checkForUpdate() {
        val a = settings()
        click(a, R.id.layoutCheckUpdate)
        // The toast comes straight from the click; the answer dialog waits for the fetch from
        // ContentServer, so it is polled for with waitFor.
        assertEquals(a.getString(R.string.update_checking), ShadowToast.getTextOfLatestToast())
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(a.getString(R.string.update_available_title), shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.contains("1.1"))
        // configureApp pointed cymero.config.url at this server, so the check must have read the
        // served config.json.
        assertTrue(ContentServer.requests.any { it.startsWith("GET /config.json") })
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val open = started(a)
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(CymeRoLinks.APP_DOWNLOAD_URL, open.dataString)
    }

    @Test
    fun appSettingsOpenLanguageAndEqualizer() {
        val a = settings()
        click(a, R.id.layoutAppSettings)
        val intent = started(a)
        assertEquals(AppSettingsActivity::class.java.name, intent.component?.className)
        // The started intent is only recorded, so the screen is built from it here; later clicks
        // are read in order through started().
        val s = Robolectric.buildActivity(AppSettingsActivity::class.java, intent).setup().get()
        click(s, R.id.layoutLanguage)
        assertEquals(LanguageActivity::class.java.name, started(s).component?.className)
        click(s, R.id.layoutSound)
        assertEquals(EqualizerActivity::class.java.name, started(s).component?.className)
    }

    @Test
    fun shareApp() {
        val a = settings()
        click(a, R.id.layoutShareApp)
        val chooser = started(a)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // This typed getParcelableExtra overload exists only from API 33, so the test needs
        // Robolectric to run at that SDK level or above.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(SupportShareHelper.downloadLink(a)))
    }

    @Test
    fun clearCache() {
        // The file exists before the screen is built, so the click must clear what is already in
        // cacheDir.
        val junk = File(app.cacheDir, "junk.bin").apply { writeBytes(ByteArray(4096)) }
        val a = settings()
        click(a, R.id.layoutClearCache)
        assertFalse(junk.exists())
        assertEquals(a.getString(R.string.settings_cache_cleared), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun privacyPolicy() {
        val a = settings()
        click(a, R.id.layoutPrivacyPolicy)
        val p = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, started(a)).setup().get()
        assertEquals(CymeRoLinks.privacyPolicyUrl(), shadowOf(p.findViewById<WebView>(R.id.privacyWebView)).lastLoadedUrl)
        click(p, R.id.btnPrivacyBack)
        assertTrue(p.isFinishing)
    }

    @Test
    fun logInAndOut() {
        val a = settings()
        val button = a.findViewById<Button>(R.id.btnLoginYoutube)
        assertEquals(a.getString(R.string.settings_login), button.text.toString())
        click(a, R.id.btnLoginYoutube)
        assertEquals(LoginActivity::class.java.name, started(a).component?.className)

        // A null result counts as success; registering also logs the user in, since the fresh
        // screen below shows log out and the first and last name joined by a space.
        assertEquals(null, AuthManager.registerEmail(app, "Nino", "Beridze", "nino@example.com", "secret1"))
        // A new screen is built because the first one read the login state when it was created.
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(s.getString(R.string.settings_logout), s.findViewById<Button>(R.id.btnLoginYoutube).text.toString())
        assertEquals("Nino Beridze", s.findViewById<TextView>(R.id.txtProfileName).text.toString())
        click(s, R.id.btnLoginYoutube)
        assertFalse(AuthManager.isLoggedIn(app))
        assertEquals(s.getString(R.string.settings_login), s.findViewById<Button>(R.id.btnLoginYoutube).text.toString())
    }

    @Test
    fun languageChoiceSavedAppliedAndRecreates() {
        // The controller is kept so the screen below the language picker can be paused and resumed
        // as on a return from it.
        val below = Robolectric.buildActivity(AppSettingsActivity::class.java).setup()
        val first = below.get()
        val l = Robolectric.buildActivity(LanguageActivity::class.java).setup().get()
        val list = l.findViewById<LinearLayout>(R.id.languageList)
        // One row per LanguageManager.languages entry in list order; with nothing chosen yet, the
        // first row is the selected one.
        assertEquals(LanguageManager.languages.size, list.childCount)
        assertTrue(list.getChildAt(0).isSelected)
        val de = LanguageManager.languages.indexOfFirst { it.code == "de" }
        list.getChildAt(de).performClick()
        assertEquals("de", LanguageManager.getLanguage(app))
        assertTrue(l.isFinishing)
        // Resuming the screen below is where it reacts to the new language; once the looper is
        // idled the controller must hold a recreated instance.
        below.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(first, below.get())
        // The recreated screen reads its title and rows in German.
        val title = (below.get().findViewById<View>(R.id.btnBack).parent as LinearLayout).getChildAt(1) as TextView
        assertEquals("App-Einstellungen", title.text.toString())
        assertEquals("Sprache", (below.get().findViewById<LinearLayout>(R.id.layoutLanguage).getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun equalizerPresetsBandsAndSwitch() {
        val eq = Robolectric.buildActivity(EqualizerActivity::class.java).setup().get()
        val presets = eq.findViewById<LinearLayout>(R.id.eqPresetRow)
        assertEquals(SoundManager.presets.size, presets.childCount)
        presets.getChildAt(SoundManager.presets.indexOfFirst { it.id == SoundManager.BASS }).performClick()
        assertEquals(SoundManager.BASS, SoundManager.getPreset(eq))
        val slider = (eq.findViewById<LinearLayout>(R.id.eqBandRow).getChildAt(0) as LinearLayout).getChildAt(0) as VerticalSeekBar
        // Slider progress is the band's dB plus 12, so -12 dB is 0, 0 dB is 12 and +12 dB is 24.
        assertEquals(SoundManager.getBandsDb(eq)[0] + 12, slider.progress)

        // Dragging the lowest band to the top of its track sets it to +12 dB as a custom curve.
        slider.layout(0, 0, 40, 400)
        // A single ACTION_DOWN at y 0, the top of the 400-pixel track, with x 20 at mid-width, is
        // enough to move the thumb to progress 24.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20f, 0f, 0))
        assertEquals(24, slider.progress)
        assertEquals(SoundManager.CUSTOM, SoundManager.getPreset(eq))
        assertEquals(12, SoundManager.getBandsDb(eq)[0])
        // Leaving the presets adds a chip for the custom curve, one more than the preset list.
        assertEquals(SoundManager.presets.size + 1, presets.childCount)

        val switch = eq.findViewById<SwitchCompat>(R.id.switchEq)
        val was = SoundManager.isEnabled(eq)
        switch.performClick()
        assertEquals(!was, SoundManager.isEnabled(eq))
        assertEquals(!was, slider.isEnabled)
    }

    @Test
    fun supportAndShare() {
        val support = Robolectric.buildActivity(SupportActivity::class.java).setup().get()
        assertTrue(support.isFinishing)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        val a = settings()
        click(a, R.id.btnSupportApp)
        // Moving the looper clock a second lets tasks the click posted with a delay run, so the
        // sheet is showing before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(R.id.btnDoShare).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val chooser = started(a)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/jpeg", send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(SupportShareHelper.downloadLink(a)))

        // The launch promo shows on every seventh open.
        val host = settings()
        // The baseline is taken after the host is built, so dialogs shown while it opens are not
        // counted.
        val shown = ShadowDialog.getShownDialogs().size
        repeat(6) { SupportShareHelper.maybeShowLaunchPromo(host) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        SupportShareHelper.maybeShowLaunchPromo(host)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun liteModeFromRemoteConfigKeptWhenOffline() {
        // The server is restarted with a catalogue whose config says lite mode.
        val lite = File.createTempFile("catalog", ".json")
        val catalog = JSONObject(File("stubs/server/catalog.json").readText())
        catalog.getJSONObject("config").put("full_mode", false)
        lite.writeText(catalog.toString())
        System.setProperty("cymero.catalog", lite.path)
        // The companion's start restarts the server on a new port, reading cymero.catalog, and
        // re-runs configureApp so the app's URLs follow that port.
        start()
        try {
            // The player's session service is not bound here; this test is about the tabs.
            Host.runBoundServices(app)
            val tabIds = listOf(R.id.btnFilterHome, R.id.btnFilterTrending, R.id.btnFilterMovies)
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Hidden Home, Trending and Movies tabs are what lite mode looks like here; the remote
            // config arrives off the main thread, so this is polled for.
            waitFor { tabIds.all { main.findViewById<View>(it).visibility == View.GONE } }

            // Without the remote config the saved mode stays.
            System.setProperty("cymero.config.url", ContentServer.baseUrl + "/missing.json")
            val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertTrue(tabIds.all { again.findViewById<View>(it).visibility == View.GONE })
        } finally {
            // Clearing the property makes the restart below load the default catalogue again, and
            // that restart's configureApp also points cymero.config.url back at config.json.
            System.clearProperty("cymero.catalog")
            lite.delete()
            start()
        }
    }

    @Test
    fun analyticsPingOnOpen() {
        // The ping must carry this app's package name and an install or open event; any matching
        // ping the server holds is enough.
        waitFor {
            ContentServer.pings.any { it.optString("package") == app.packageName && it.optString("event") in setOf("install", "open") }
        }
    }
}
