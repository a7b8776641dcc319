/*
 * Turns a horizontal SeekBar a quarter turn. Measuring and resizing swap width and height, drawing
 * rotates and shifts the canvas to match, and touches map the finger's height onto progress.
 */
package com.cymero.musicplayer.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.widget.SeekBar
import kotlin.math.roundToInt

/**
 * A SeekBar turned upright: 0 at the bottom, max at the top. The listener hears only changes
 * made by dragging, never progress set from code.
 */
class VerticalSeekBar(context: Context) : SeekBar(context) {

    private var onUserProgress: ((Int) -> Unit)? = null

    fun setOnUserProgress(listener: (Int) -> Unit) {
        onUserProgress = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The specs are passed swapped so the base class sizes itself as if it were horizontal,
        // and the next line swaps the result back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        setMeasuredDimension(measuredHeight, measuredWidth)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(h, w, oldh, oldw)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.rotate(-90f)
        // With the rotation, a point at x along the horizontal track is drawn at height minus x,
        // so the start of the track sits at the bottom.
        canvas.translate(-height.toFloat(), 0f)
        super.onDraw(canvas)
    }

    @Synchronized
    override fun setProgress(progress: Int) {
        super.setProgress(progress)
        // Places the thumb along the upright track.
        onSizeChanged(width, height, 0, 0)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // Keeps a scrolling parent from taking over the drag until the finger lifts.
                parent?.requestDisallowInterceptTouchEvent(event.action != MotionEvent.ACTION_UP)
                val track = height - paddingLeft - paddingRight
                if (track <= 0) return true
                // Height minus y is the distance up from the bottom, and after the turn the left
                // padding is the bottom inset. For example, max 100, height 500, no padding and y
                // 100 give 100 * 400 / 500 = 80.
                val value = (max * (height - event.y - paddingLeft) / track).roundToInt().coerceIn(0, max)
                if (value != progress) {
                    progress = value
                    onUserProgress?.invoke(value)
                }
            }
            MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
        }
        return true
    }
}
