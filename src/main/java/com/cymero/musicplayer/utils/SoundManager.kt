/*
 * Keeps equalizer settings in SharedPreferences (on/off, a preset id, and ten band gains stored as
 * a comma-joined string) and applies them to a playback audio session through the platform
 * Equalizer and LoudnessEnhancer. attach records the session id, and each setter saves its change
 * and then reapplies it to that session. Every apply releases the previous effects and builds new
 * ones from the stored values. The ten stored gains are mapped onto however many bands the device
 * equalizer reports.
 */
package com.cymero.musicplayer.utils

import android.content.Context
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.util.Log
import androidx.core.content.edit
import com.cymero.musicplayer.R
import kotlin.math.abs
import kotlin.math.roundToInt

object SoundManager {

    private const val PREFS = "cymero_sound_prefs"
    private const val KEY_ENABLED = "sound_enabled"
    private const val KEY_PRESET = "sound_preset"
    private const val KEY_BANDS = "sound_bands"

    const val AUTO = "auto"
    const val BASS = "bass"
    const val VOCAL = "vocal"
    const val ROCK = "rock"
    const val ELECTRONIC = "electronic"
    const val NIGHT = "night"
    const val FLAT = "flat"
    const val CUSTOM = "custom"

    /** Частоты полос, Hz */
    val bandHz = intArrayOf(31, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)

    /**
     * The loudness value goes to LoudnessEnhancer.setTargetGain, which takes millibels, so 260
     * adds 2.6 dB. AUTO and FLAT share a flat curve and differ only in this gain; a gain of 0
     * turns the enhancer off.
     */
    val presets: List<SoundPreset> = listOf(
        SoundPreset(
            AUTO, R.string.eq_auto,
            intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
            260
        ),
        SoundPreset(
            BASS, R.string.eq_bass,
            intArrayOf(6, 5, 4, 2, 0, -1, 0, 0, 0, 0),
            80
        ),
        SoundPreset(
            VOCAL, R.string.eq_vocal,
            intArrayOf(-1, 0, 0, 2, 4, 5, 3, 1, 0, 0),
            90
        ),
        SoundPreset(
            ROCK, R.string.eq_rock,
            intArrayOf(4, 3, 1, 0, -1, 1, 2, 3, 3, 2),
            70
        ),
        SoundPreset(
            ELECTRONIC, R.string.eq_electronic,
            intArrayOf(5, 4, 2, 0, -1, 0, 2, 3, 4, 4),
            70
        ),
        SoundPreset(
            NIGHT, R.string.eq_night,
            intArrayOf(1, 1, 0, 0, -1, -1, -2, -3, -3, -4),
            40
        ),
        SoundPreset(
            FLAT, R.string.eq_flat,
            intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
            0
        )
    )

    private var equalizer: Equalizer? = null
    private var loudnessEnhancer: LoudnessEnhancer? = null
    /**
     * A value of 0 means no session is attached yet, so applyToCurrentSession does nothing until
     * attach gets a positive id.
     */
    private var lastSessionId: Int = 0

    /**
     * Effects are on when the setting has never been saved.
     */
    fun isEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit { putBoolean(KEY_ENABLED, enabled) }
        applyToCurrentSession(context)
    }

    fun getPreset(context: Context): String =
        prefs(context).getString(KEY_PRESET, AUTO) ?: AUTO

    fun getBandsDb(context: Context): IntArray {
        val raw = prefs(context).getString(KEY_BANDS, null)
        if (raw != null) {
            // Non-numeric entries are dropped, so a damaged string comes out shorter than ten and
            // falls back to the flat AUTO curve.
            val parsed = raw.split(",").mapNotNull { it.toIntOrNull() }.toIntArray()
            if (parsed.size == bandHz.size) return parsed
        }
        // This returns a copy, so setCustomBand can edit the result without changing the preset
        // table.
        return presets.first { it.id == AUTO }.bandsDb.copyOf()
    }

    fun getPresetLabel(context: Context): String {
        val id = getPreset(context)
        val preset = presets.firstOrNull { it.id == id }
        // CUSTOM and any unknown id have no preset entry, so they show the custom label.
        return context.getString(preset?.labelRes ?: R.string.eq_custom)
    }

    fun setPreset(context: Context, presetId: String) {
        // An unknown id falls back to the first preset, AUTO. Its bands are written too, so
        // getBandsDb returns that preset's curve.
        val preset = presets.find { it.id == presetId } ?: presets.first()
        prefs(context).edit {
            putString(KEY_PRESET, preset.id)
            putString(KEY_BANDS, preset.bandsDb.joinToString(","))
        }
        applyToCurrentSession(context)
    }

    fun setCustomBand(context: Context, index: Int, db: Int) {
        val bands = getBandsDb(context)
        // An out-of-range index is ignored. Gains are clamped to ±12 dB, so 20 is stored as 12,
        // and the preset becomes CUSTOM.
        if (index !in bands.indices) return
        bands[index] = db.coerceIn(-12, 12)
        prefs(context).edit {
            putString(KEY_PRESET, CUSTOM)
            putString(KEY_BANDS, bands.joinToString(","))
        }
        applyToCurrentSession(context)
    }

    fun attach(context: Context, audioSessionId: Int) {
        if (audioSessionId <= 0) return
        lastSessionId = audioSessionId
        applyToSession(context, audioSessionId)
    }

    fun applyToCurrentSession(context: Context) {
        if (lastSessionId <= 0) return
        applyToSession(context, lastSessionId)
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun applyToSession(context: Context, sessionId: Int) {
        releaseEffects()

        // Effects are released first, so turning them off removes the old ones and attaches none.
        if (!isEnabled(context)) return

        val bands = getBandsDb(context)
        val presetId = getPreset(context)
        // CUSTOM has no preset entry and gets 80 here.
        val loudness = presets.find { it.id == presetId }?.loudness ?: 80

        try {
            // Stored before it is configured, so a rejected setting still leaves it to be released.
            Equalizer(0, sessionId).also { equalizer = it }.apply {
                enabled = true
                val bandCount = numberOfBands.toInt()
                val minLevel = bandLevelRange[0].toInt()
                val maxLevel = bandLevelRange[1].toInt()
                repeat(bandCount) { i ->
                    val freqHz = getCenterFreq(i.toShort()) / 1000
                    val gainDb = interpolatedDb(freqHz, bands)
                    // Device levels are in millibels: 4 dB becomes 400, clamped to the range the
                    // device reports.
                    val millibel = (gainDb * 100).coerceIn(minLevel, maxLevel)
                    setBandLevel(i.toShort(), millibel.toShort())
                }
            }
        } catch (e: Exception) {
            Log.w("SoundManager", "Equalizer: ${e.message}")
        }

        // Separate try blocks let the enhancer be set up even if the equalizer fails, and the
        // other way round.
        try {
            LoudnessEnhancer(sessionId).also { loudnessEnhancer = it }.apply {
                setTargetGain(loudness.coerceAtLeast(0))
                // A zero gain leaves the enhancer created but disabled.
                enabled = loudness > 0
            }
        } catch (e: Exception) {
            Log.w("SoundManager", "Loudness: ${e.message}")
        }
    }

    /** Плавная кривая EQ по частоте между полосами */
    private fun interpolatedDb(hz: Int, visual: IntArray): Int {
        // Frequencies at or beyond 31 Hz or 16,000 Hz take the gain of the nearest end band.
        if (hz <= bandHz.first()) return visual.first()
        if (hz >= bandHz.last()) return visual.last()
        for (i in 0 until bandHz.lastIndex) {
            val lo = bandHz[i]
            val hi = bandHz[i + 1]
            if (hz in lo..hi) {
                // For example, 90 Hz lies between 63 and 125, so t = 27/62 ≈ 0.44; the BASS gains
                // 5 and 4 give 4.56, which rounds to 5.
                val t = (hz - lo).toFloat() / (hi - lo)
                return (visual[i] + (visual[i + 1] - visual[i]) * t).roundToInt()
            }
        }
        return visual[bandHz.indices.minByOrNull { abs(bandHz[it] - hz) } ?: 0]
    }

    private fun releaseEffects() {
        // Release errors are swallowed, so both fields are always cleared and the next apply
        // starts with no effects.
        try {
            equalizer?.release()
        } catch (e: Exception) {
        }
        try {
            loudnessEnhancer?.release()
        } catch (e: Exception) {
        }
        equalizer = null
        loudnessEnhancer = null
    }
}
