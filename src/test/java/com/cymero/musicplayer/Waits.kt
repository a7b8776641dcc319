/*
 * Holds the polling helper the Robolectric tests share to wait for the app's background work.
 */
package com.cymero.musicplayer

import android.os.Looper
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * The app works on its own threads: the main looper runs its due tasks (its clock moved on by
 * [step] each time) while real time passes, 25 ms a try, until [what] holds or [tries] run out.
 */
fun waitFor(tries: Int = 800, step: Duration = Duration.ZERO, what: () -> Boolean) {
    // With the defaults this sleeps at least 800 × 25 ms, about 20 s, before failing.
    repeat(tries) {
        shadowOf(Looper.getMainLooper()).idleFor(step)
        if (what()) return
        Thread.sleep(25)
    }
    fail("timed out")
}
