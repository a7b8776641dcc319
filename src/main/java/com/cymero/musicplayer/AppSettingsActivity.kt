/*
 * Shows the current language and sound preset, and opens LanguageActivity or EqualizerActivity
 * when their rows are tapped. The labels are filled in onResume rather than onCreate, so a change
 * made on either screen shows up on return.
 */
package com.cymero.musicplayer

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.cymero.musicplayer.utils.LanguageManager
import com.cymero.musicplayer.utils.SoundManager

class AppSettingsActivity : CymeRoActivity() {
    private lateinit var txtLanguageValue: TextView
    private lateinit var txtSoundValue: TextView
    /**
     * Views are bound before the listeners are set, and every navigation, including back, uses a
     * fade transition.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); setContentView(R.layout.activity_app_settings); txtLanguageValue = findViewById(R.id.txtLanguageValue); txtSoundValue = findViewById(R.id.txtSoundValue); findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish(); overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out) }; findViewById<LinearLayout>(R.id.layoutLanguage).setOnClickListener { startActivity(Intent(this, LanguageActivity::class.java)); overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out) }; findViewById<LinearLayout>(R.id.layoutSound).setOnClickListener { startActivity(Intent(this, EqualizerActivity::class.java)); overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out) } }
    /**
     * Re-read on every resume; the language label is the flag, two spaces, then the native name,
     * and the sound label comes from SoundManager.
     */
    override fun onResume() { super.onResume(); val lang = LanguageManager.getCurrent(this); txtLanguageValue.text = lang.flag + "  " + lang.nativeName; txtSoundValue.text = SoundManager.getPresetLabel(this) }
}
