/*
 * Base activity that applies the stored language and, unless a subclass opts out through
 * shouldApplyAppTheme, the stored theme. It records the theme id and language it was built with
 * and recreates itself on resume when either has changed. The language is wrapped into the base
 * context before creation. Each setContentView variant reapplies theme colours to the decor. A
 * touch outside a focused EditText clears its focus and hides the soft keyboard.
 */
package com.cymero.musicplayer

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.cymero.musicplayer.utils.LanguageManager
import com.cymero.musicplayer.utils.ThemeManager

/**
 * Базовый экран: применяет сохранённую тему и при смене темы пересоздаётся (recreate).
 */
open class CymeRoActivity : AppCompatActivity() {

    /**
     * Theme id captured in onCreate; it stays null when theming is off, so onResume never
     * recreates for a theme change then.
     */
    private var boundThemeId: String? = null
    /**
     * Language captured at creation and compared in onResume to detect a change made while this
     * screen was in the background.
     */
    private var boundLanguage: String? = null

    protected open fun shouldApplyAppTheme(): Boolean = true

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (shouldApplyAppTheme()) {
            // ThemeManager.apply runs before super.onCreate, while install only runs after it.
            ThemeManager.apply(this)
            boundThemeId = ThemeManager.getThemeId(this)
        }
        boundLanguage = LanguageManager.getLanguage(this)
        super.onCreate(savedInstanceState)
        if (shouldApplyAppTheme()) {
            ThemeManager.install(this)
        }
    }

    override fun onResume() {
        super.onResume()
        val lang = LanguageManager.getLanguage(this)
        // The language check comes first and returns, so a language change recreates the screen
        // even when theming is off.
        if (boundLanguage != null && boundLanguage != lang) {
            recreate()
            return
        }
        if (!shouldApplyAppTheme()) return
        val current = ThemeManager.getThemeId(this)
        // A changed theme id recreates the screen; with the same id in auto mode, colours are
        // reapplied in place instead.
        if (boundThemeId != null && boundThemeId != current) {
            recreate()
        } else if (ThemeManager.isAuto(this)) {
            // Авто-режим: пере-применяем цвета без recreate
            ThemeManager.applyToDecor(this)
        }
    }

    override fun setContentView(layoutResID: Int) {
        // Reapplied after every content change so that newly set views also get the theme colours.
        super.setContentView(layoutResID)
        if (shouldApplyAppTheme()) ThemeManager.applyToDecor(this)
    }

    override fun setContentView(view: android.view.View?) {
        super.setContentView(view)
        if (shouldApplyAppTheme()) ThemeManager.applyToDecor(this)
    }

    override fun setContentView(view: android.view.View?, params: android.view.ViewGroup.LayoutParams?) {
        super.setContentView(view, params)
        if (shouldApplyAppTheme()) ThemeManager.applyToDecor(this)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            hideKeyboardOnOutsideTap(ev)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Тап мимо поля ввода — скрыть клавиатуру и снять фокус.
     */
    private fun hideKeyboardOnOutsideTap(ev: MotionEvent) {
        // Only a focused EditText is handled; any other focused view, or no focus, leaves the tap
        // untouched.
        val focused = currentFocus as? EditText ?: return
        val r = Rect()
        // A field with no visible area is left alone, and a tap inside its visible rect keeps
        // focus and the keyboard.
        if (!focused.getGlobalVisibleRect(r)) return
        if (r.contains(ev.rawX.toInt(), ev.rawY.toInt())) return

        val token = focused.windowToken
        // Posted so the tap is dispatched first; if the tap moved focus to another view, such as a
        // second field, the check below skips hiding.
        focused.post {
            if (currentFocus != focused) return@post
            focused.clearFocus()
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(token, 0)
        }
    }
}
