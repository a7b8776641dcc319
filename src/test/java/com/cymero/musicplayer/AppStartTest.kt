/*
 * Checks app start on MainActivity. The application is the app's own class, the activity reaches
 * RESUMED, and its first tab is the visible HomeFragment. A second test recreates the activity
 * shortly before a pending promo and checks that no promo shows and that tab switching still works
 * in the new activity.
 */
package com.cymero.musicplayer

import android.os.Looper
import android.view.View
import androidx.lifecycle.Lifecycle
import com.cymero.musicplayer.fragments.HomeFragment
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class AppStartTest {

    companion object {
        @BeforeClass @JvmStatic fun startServer() { ContentServer.start(); ContentServer.configureApp() }
        @AfterClass @JvmStatic fun stopServer() = ContentServer.stop()
    }

    @Test
    fun appStartsOnItsFirstTab() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        // Services are set up before the activity is built, so its bindings find PlaybackService.
        Host.runBoundServices(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        val first = activity.supportFragmentManager.findFragmentByTag("tab_0")
        // Tab fragments are found by tag: tab_ followed by the tab index.
        assertTrue(first is HomeFragment && first.isVisible)
    }

    @Test
    fun aTurnedScreenKeepsItsTabAndShowsNoPromoOnTheOldOne() {
        val app = RuntimeEnvironment.getApplication()
        Host.runBoundServices(app)
        // the seventh open brings the promo 700 ms later; the screen turns before that
        app.getSharedPreferences("cymero_share_promo", 0).edit().putInt("app_open_count", 6).commit()
        // recreate destroys the first activity and builds a new one before the promo's delay has
        // passed.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().recreate()
        // One second of virtual time passes the 700 ms mark, so a promo posted for the destroyed
        // activity would have shown by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(ShadowDialog.getLatestDialog())
        val main = controller.get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.indicatorHome).visibility)
        // btnFilterLike switches to the second tab, and afterwards only that tab's fragment may be
        // visible.
        main.findViewById<View>(R.id.btnFilterLike).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The tab_ prefix leaves out any other fragments the activity holds.
        val shown = main.supportFragmentManager.fragments.filter { it.tag.orEmpty().startsWith("tab_") && it.isVisible }
        assertEquals(listOf("tab_1"), shown.map { it.tag })
    }
}
