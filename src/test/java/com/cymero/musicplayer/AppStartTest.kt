package com.cymero.musicplayer

import android.os.Looper
import androidx.lifecycle.Lifecycle
import com.cymero.musicplayer.fragments.HomeFragment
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
        Host.runBoundServices(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        val first = activity.supportFragmentManager.findFragmentByTag("tab_0")
        assertTrue(first is HomeFragment && first.isVisible)
    }
}
