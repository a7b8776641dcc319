/*
 * Lists the app's languages as tappable rows built in code and marks the current one. A tap saves
 * a different choice, and every exit closes the screen with a fade.
 */
package com.cymero.musicplayer

import android.os.Bundle
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.cymero.musicplayer.utils.LanguageManager

class LanguageActivity : CymeRoActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { close() }

        val list = findViewById<LinearLayout>(R.id.languageList)
        val current = LanguageManager.getLanguage(this)
        // 16 dp in pixels, used as padding on all sides of each row.
        val pad = (16 * resources.displayMetrics.density).toInt()
        // One row per entry, in the order LanguageManager lists them.
        for (lang in LanguageManager.languages) {
            list.addView(TextView(this).apply {
                text = lang.flag + "  " + lang.nativeName
                textSize = 17f
                gravity = Gravity.CENTER_VERTICAL
                setPadding(pad, pad, pad, pad)
                isSelected = lang.code == current
                setTextColor(if (isSelected) 0xFF3EA6FF.toInt() else 0xFFFFFFFF.toInt())
                // The current language carries the check mark.
                setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (isSelected) R.drawable.ic_check_aurora else 0, 0)
                setOnClickListener {
                    // Saved and applied; the screens below recreate in the new language on resume.
                    if (lang.code != current) LanguageManager.setLanguage(this@LanguageActivity, lang.code)
                    // Tapping the current language only closes the screen.
                    close()
                }
            })
        }
    }

    private fun close() {
        finish()
        // Replaces the default exit animation with a cross-fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
