/*
 * Boots the app headless and records what it shows. A class-level setup starts the content server
 * once and points the app at it. The single run then prepares the host, resolves the launcher
 * activity through the package manager, and pumps the main looper. Finally it hands the window's
 * root view to a recursive printer and draws it into a bitmap.
 */
package com.cymero.musicplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.server.ContentServer

/**
 * The program's start (README): under Robolectric, the host, it starts the replacement content
 * server, lets Robolectric create the real App from the manifest, launches the manifest's launcher
 * activity as Android would, runs the main looper a few seconds, then prints the visible views and
 * writes a PNG of the window. It asserts nothing and is no test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            // When the cymero.port property is missing, 0 is passed to the server.
            ContentServer.start(Integer.getInteger("cymero.port", 0))
            ContentServer.configureApp()
            println("Content server: ${ContentServer.baseUrl}")
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Runs before the activity is built, so any binding the activity makes while starting
        // finds PlaybackService.
        Host.runBoundServices(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        val seconds = Integer.getInteger("cymero.seconds", 5)
        // There are ten idle passes per second. With the default 5 seconds that makes 50 passes,
        // each followed by 100 ms of real time so background work can post its results.
        repeat(seconds * 10) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        val root = activity.window.decorView
        printViews(root, 0)
        // coerceAtLeast(1) keeps createBitmap from throwing when the window was never laid out and
        // has zero width or height.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("cymero.screenshot", "target/start-screen.png")).absoluteFile
        // Creates the output folder, such as target, when it does not exist.
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
    }

    private fun printViews(view: View, depth: Int) {
        // A view that is not visible hides its whole subtree, so nothing below it is printed.
        if (view.visibility != View.VISIBLE) return
        // runCatching covers ids that have no resource entry. Such views are printed only if they
        // have text.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
        // Views with neither id nor text are not printed, but their children are still visited one
        // level deeper.
        if (id != null || text != null) {
            println("  ".repeat(depth) + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") + (text?.let { " \"$it\"" } ?: ""))
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), depth + 1)
    }
}
