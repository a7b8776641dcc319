/*
 * Closes the given activity on a fling gesture: each touch event passed to onTouch feeds a
 * GestureDetector, whose listener calls finish when the fling is long, fast and mainly along an
 * enabled axis.
 */
package com.cymero.musicplayer.utils

import android.app.Activity
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.abs

class SwipeToClose(
    activity: Activity,
    private val horizontal: Boolean = true,
    private val verticalDown: Boolean = false,
    private val canVerticalDown: () -> Boolean = { true }
) {
    private val minFling = ViewConfiguration.get(activity).scaledMinimumFlingVelocity.toFloat()
    // 72 dp converted to pixels; at density 2.0 a fling must move more than 144 px along its axis.
    private val minDistance = activity.resources.displayMetrics.density * 72f

    private val detector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e1 == null || activity.isFinishing) return false
            val dx = e2.x - e1.x
            val dy = e2.y - e1.y
            val ax = abs(dx)
            val ay = abs(dy)
            // A fling closes the activity only when it clearly follows one axis and is long and fast enough
            if (horizontal && ax > ay * 1.15f && ax > minDistance && abs(velocityX) > minFling * 0.6f) {
                activity.finish()
                return true
            }
            // Only downward flings count, and the vertical axis must dominate by 15%, so ax = 100
            // px needs ay above 115 px; canVerticalDown is evaluated last, after the geometric
            // tests pass.
            if (verticalDown && dy > 0 && ay > ax * 1.15f && ay > minDistance && abs(velocityY) > minFling * 0.6f && canVerticalDown()) {
                activity.finish()
                return true
            }
            return false
        }
    })

    // The detector's result is ignored and false is always returned, so the event still reaches
    // the caller's normal handling.
    fun onTouch(event: MotionEvent): Boolean {
        detector.onTouchEvent(event)
        return false
    }
}
