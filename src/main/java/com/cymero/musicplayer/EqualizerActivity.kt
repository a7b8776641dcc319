/*
 * Shows an equalizer screen whose on/off switch, per-band vertical sliders and preset pills read
 * and write settings through SoundManager, then ask PlayerManager to apply the current sound after
 * each change. onCreate binds the views, then builds the sliders, renders the pills, sets the
 * enabled state and sets the hint, in that order, since setControlsEnabled walks the sliders built
 * just before it. A slider move stores a custom band and redraws the pills and hint. A pill tap
 * stores a preset and then resyncs the sliders from the stored bands. The shared updating flag
 * keeps that resync from feeding back into custom band writes.
 */
package com.cymero.musicplayer

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.cymero.musicplayer.utils.PlayerManager
import com.cymero.musicplayer.utils.SoundManager
import com.cymero.musicplayer.utils.SoundPreset
import com.cymero.musicplayer.views.VerticalSeekBar

class EqualizerActivity : CymeRoActivity() {

    private lateinit var switchEq: SwitchCompat
    private lateinit var eqPresetRow: LinearLayout
    private lateinit var eqBandRow: LinearLayout
    private lateinit var txtEqHint: TextView
    /**
     * Holds one slider per entry of SoundManager.bandHz, in the same order, so a list index is
     * also the band index passed to setCustomBand.
     */
    private val sliders = mutableListOf<VerticalSeekBar>()
    // Suppresses slider callbacks while the sliders are set from code
    private var updating = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_equalizer)

        eqBandRow = findViewById(R.id.eqBandRow)
        eqPresetRow = findViewById(R.id.eqPresetRow)
        switchEq = findViewById(R.id.switchEq)
        txtEqHint = findViewById(R.id.txtEqHint)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        // The stored state is set before the listener is attached, so restoring it neither writes
        // it back nor reapplies the sound.
        switchEq.isChecked = SoundManager.isEnabled(this)
        switchEq.setOnCheckedChangeListener { _, isChecked ->
            SoundManager.setEnabled(this, isChecked)
            PlayerManager.applyCurrentSound()
            setControlsEnabled(isChecked)
        }

        buildSliders()
        renderPresets()
        setControlsEnabled(switchEq.isChecked)
        updateHint()
    }

    /**
     * Converts density-independent pixels to pixels and truncates, e.g. 44 at density 2.75 gives
     * 121.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun buildSliders() {
        // Clearing both lists keeps the sliders and the row's columns in step if this runs again.
        eqBandRow.removeAllViews()
        sliders.clear()
        // getBandsDb may return fewer entries than bandHz; any missing band falls back to 0 dB
        // through getOrElse below.
        val bands = SoundManager.getBandsDb(this)
        SoundManager.bandHz.forEachIndexed { index, hz ->
            val column = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(dp(44), LinearLayout.LayoutParams.MATCH_PARENT)
            }
            val seek = VerticalSeekBar(this).apply {
                // Progress 0..24 maps to a gain of -12..+12 dB
                max = 24
                // A stored -5 dB gives progress 7, and stored values beyond ±12 dB are clamped to
                // the ends of the track.
                progress = (bands.getOrElse(index) { 0 } + 12).coerceIn(0, 24)
                setSplitTrack(false)
                progressTintList = ColorStateList.valueOf(Color.parseColor("#3EA6FF"))
                thumbTintList = ColorStateList.valueOf(Color.parseColor("#3EA6FF"))
                // Subtracting 12 turns progress back into dB, so progress 20 is stored as +8.
                setOnUserProgress { value ->
                    if (!updating) {
                        SoundManager.setCustomBand(this@EqualizerActivity, index, value - 12)
                        PlayerManager.applyCurrentSound()
                        // The pills are redrawn because a band edit can make the active preset
                        // "custom", which adds its own pill.
                        renderPresets()
                        updateHint()
                    }
                }
            }
            sliders.add(seek)
            column.addView(
                seek,
                LinearLayout.LayoutParams(dp(28), 0, 1f).apply {
                    topMargin = dp(6)
                    bottomMargin = dp(8)
                }
            )
            column.addView(TextView(this).apply {
                text = bandLabel(hz)
                setTextColor(Color.parseColor("#9E9E9E"))
                textSize = 11f
                gravity = Gravity.CENTER
            })
            eqBandRow.addView(column)
        }
    }

    /**
     * updating is cleared only after every progress value is set, so slider callbacks fired during
     * the loop are ignored.
     */
    private fun refreshSliders() {
        updating = true
        val bands = SoundManager.getBandsDb(this)
        sliders.forEachIndexed { index, seek ->
            seek.progress = (bands.getOrElse(index) { 0 } + 12).coerceIn(0, 24)
        }
        updating = false
    }

    private fun renderPresets() {
        eqPresetRow.removeAllViews()
        val active = SoundManager.getPreset(this)
        // The custom entry is appended only while it is the active preset, and it is built from
        // the current bands.
        val items = SoundManager.presets +
            if (active == "custom") listOf(
                SoundPreset(
                    "custom",
                    R.string.eq_custom,
                    SoundManager.getBandsDb(this),
                    80
                )
            ) else emptyList()

        items.forEachIndexed { index, preset ->
            val pill = TextView(this).apply {
                text = getString(preset.labelRes)
                gravity = Gravity.CENTER
                textSize = 13.5f
                typeface = if (preset.id == active) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                setTextColor(if (preset.id == active) Color.WHITE else Color.parseColor("#D0D0D0"))
                setPadding(dp(16), dp(10), dp(16), dp(10))
                background = GradientDrawable().apply {
                    cornerRadius = dp(20).toFloat()
                    setColor(if (preset.id == active) Color.parseColor("#1E3A5F") else Color.parseColor("#1E1E1E"))
                    setStroke(
                        dp(1),
                        if (preset.id == active) Color.parseColor("#3EA6FF") else Color.parseColor("#333333")
                    )
                }
                // The custom pill is shown but not clickable; it only reflects bands set with the
                // sliders.
                isClickable = preset.id != "custom"
                isFocusable = true
                if (isClickable) {
                    setOnClickListener {
                        SoundManager.setPreset(this@EqualizerActivity, preset.id)
                        PlayerManager.applyCurrentSound()
                        // The sliders resync to the newly stored bands, and the pills are rebuilt
                        // so that the tapped one is highlighted.
                        refreshSliders()
                        renderPresets()
                        updateHint()
                    }
                }
            }
            eqPresetRow.addView(pill, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Adds spacing only between pills, with none before the first.
                if (index > 0) marginStart = dp(8)
            })
        }
    }

    /**
     * Only the sliders are disabled; the pills stay clickable and are just dimmed to 0.45 alpha.
     */
    private fun setControlsEnabled(enabled: Boolean) {
        sliders.forEach { it.isEnabled = enabled }
        eqPresetRow.alpha = if (enabled) 1f else 0.45f
        eqBandRow.alpha = if (enabled) 1f else 0.45f
    }

    private fun updateHint() {
        val preset = SoundManager.getPreset(this)
        // auto and flat have fixed hints, while every other id, custom included, fills the shared
        // hint with getPresetLabel.
        txtEqHint.text = when (preset) {
            "auto" -> getString(R.string.eq_auto_hint)
            "flat" -> getString(R.string.eq_flat_hint)
            else -> getString(R.string.eq_preset_hint, SoundManager.getPresetLabel(this))
        }
    }

    /**
     * Integer division drops the remainder: 1000 gives "1k", 2500 gives "2k", and 250 stays "250".
     */
    private fun bandLabel(hz: Int): String =
        if (hz >= 1000) "${hz / 1000}k" else hz.toString()
}
