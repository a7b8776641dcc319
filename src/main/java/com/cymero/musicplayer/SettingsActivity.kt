/*
 * Runs the settings screen: the profile card with name editing and avatar picking, a login/logout
 * toggle, a theme picker dialog, cache size display and clearing, and links to other screens.
 * onCreate binds the views, wires the click handlers and fills the cache and theme labels.
 * onResume refreshes the profile and theme label, because other screens such as LoginActivity can
 * change them while this one is paused. Profile edits are stored through UserManager and copied
 * into AuthManager only while a user is logged in. Every touch passes through a SwipeToClose
 * helper before normal dispatch.
 */
package com.cymero.musicplayer

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import com.bumptech.glide.Glide
import com.cymero.musicplayer.utils.SwipeToClose
import com.cymero.musicplayer.utils.ThemeManager
import com.cymero.musicplayer.utils.CymeRoTheme
import java.io.File
import java.util.Locale

class SettingsActivity : CymeRoActivity() {

    private lateinit var txtCacheSize: TextView
    private lateinit var imgProfile: ImageView
    private lateinit var txtProfileName: TextView
    private lateinit var txtProfileStatus: TextView
    private lateinit var btnLoginYoutube: Button
    private lateinit var layoutCheckUpdate: LinearLayout
    private lateinit var layoutShareApp: LinearLayout
    private lateinit var layoutClearCache: LinearLayout
    private lateinit var layoutTheme: LinearLayout
    private lateinit var layoutAppSettings: LinearLayout
    private lateinit var txtThemeValue: TextView
    private lateinit var layoutProfile: LinearLayout

    /**
     * A null uri means the picker returned nothing, so nothing changes. When saving the avatar
     * returns null, an empty path is sent to AuthManager. The UI is refreshed in both the
     * logged-in and logged-out cases.
     */
    private val pickProfilePhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        val saved = UserManager.saveAvatarFromUri(this, uri) ?: ""
        if (AuthManager.isLoggedIn(this)) {
            AuthManager.updateCurrentProfile(this, UserManager.getUsername(this), saved)
        }
        updateUserProfileUI()
    }

    /**
     * Lazy, so the helper is first built on the first touch, after the layout exists. The lambda
     * reports true when the scroll view is absent or scrolled no more than 4 pixels from the top.
     */
    private val swipeClose: SwipeToClose by lazy {
        SwipeToClose(this, true, true) {
            val scroll = findViewById<android.widget.ScrollView>(R.id.settingsScroll)
            scroll == null || scroll.scrollY <= 4
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        initViews()
        setupListeners()
        setupSupportButton()
        calculateCacheSize()
        // The theme label is set here for the first draw and set again in onResume.
        txtThemeValue.text = ThemeManager.getThemeLabel(this)
    }

    override fun onResume() {
        super.onResume()
        SupportShareHelper.onHostResumed(this)
        updateUserProfileUI()
        // The guard keeps the label update from throwing if txtThemeValue was never bound.
        if (::txtThemeValue.isInitialized) {
            txtThemeValue.text = ThemeManager.getThemeLabel(this)
        }
    }

    private fun initViews() {
        txtCacheSize = findViewById(R.id.txtCacheSize)
        imgProfile = findViewById(R.id.imgProfile)
        txtProfileName = findViewById(R.id.txtProfileName)
        txtProfileStatus = findViewById(R.id.txtProfileStatus)
        btnLoginYoutube = findViewById(R.id.btnLoginYoutube)
        layoutCheckUpdate = findViewById(R.id.layoutCheckUpdate)
        layoutShareApp = findViewById(R.id.layoutShareApp)
        layoutClearCache = findViewById(R.id.layoutClearCache)
        layoutTheme = findViewById(R.id.layoutTheme)
        layoutAppSettings = findViewById(R.id.layoutAppSettings)
        txtThemeValue = findViewById(R.id.txtThemeValue)
        layoutProfile = findViewById(R.id.layoutProfile)
    }

    private fun updateUserProfileUI() {
        val isLoggedIn = AuthManager.isLoggedIn(this)
        val savedName = UserManager.getUsername(this)

        // While logged out, a stored name that matches a legacy account label is wiped. For
        // example, "My YouTube" becomes an empty name.
        if (!isLoggedIn && isLegacyAccountLabel(savedName)) {
            UserManager.setUsername(this, "")
        }

        // The name is re-read after the possible reset. A blank or legacy name becomes null, so
        // the app name is shown in its place.
        val username = UserManager.getUsername(this).takeIf {
            it.isNotBlank() && !isLegacyAccountLabel(it)
        }
        val avatarPath = UserManager.getAvatarPath(this)

        txtProfileName.text = username ?: getString(R.string.app_name)

        if (isLoggedIn) {
            txtProfileStatus.text = getString(R.string.settings_logged_in)
            btnLoginYoutube.text = getString(R.string.settings_logout)
        } else {
            txtProfileStatus.text = getString(R.string.settings_not_logged_in)
            btnLoginYoutube.text = getString(R.string.settings_login)
        }

        bindProfileAvatar(avatarPath)
    }

    /**
     * With no avatar, the default icon gets 14dp of padding. The Glide clear cancels any pending
     * load so a late result cannot replace the icon. With an avatar, the padding is removed so the
     * circle-cropped photo fills the view, and the icon covers the loading and error states.
     */
    private fun bindProfileAvatar(avatarPath: String?) {
        if (avatarPath.isNullOrBlank()) {
            imgProfile.setPadding(dp(14), dp(14), dp(14), dp(14))
            Glide.with(this).clear(imgProfile)
            imgProfile.setImageResource(R.drawable.ic_profile)
            return
        }

        imgProfile.setPadding(0, 0, 0, 0)
        Glide.with(this)
            .load(avatarPath)
            .circleCrop()
            .placeholder(R.drawable.ic_profile)
            .error(R.drawable.ic_profile)
            .into(imgProfile)
    }

    private fun showEditProfileDialog() {
        // The app name is excluded because it is only the display fallback, so the field starts
        // empty instead of showing it as a real name.
        val currentName = UserManager.getUsername(this).takeIf {
            it.isNotBlank() && !isLegacyAccountLabel(it) && it != getString(R.string.app_name)
        } ?: ""

        val input = EditText(this).apply {
            setText(currentName)
            hint = getString(R.string.profile_name_hint)
            setTextColor(Color.parseColor("#111111"))
            setHintTextColor(Color.parseColor("#888888"))
            setPadding(dp(16), dp(14), dp(16), dp(14))
            textSize = 16f
            minHeight = dp(52)
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#F4F4F4"))
                cornerRadius = dp(12).toFloat()
            }
        }

        val photoBtn = Button(this).apply {
            text = getString(R.string.profile_pick_photo)
            isAllCaps = false
            setTextColor(Color.parseColor("#E50914"))
            backgroundTintList = null
            background = null
        }

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(4))
            addView(input, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            addView(photoBtn, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(8)
            })
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.profile_edit_title))
            .setView(container)
            .setPositiveButton(getString(R.string.profile_save)) { _, _ ->
                saveProfileName(input.text.toString())
                // The name is saved before the refresh, so the card shows the new value.
                updateUserProfileUI()
            }
            .setNegativeButton(getString(R.string.action_cancel), null)
            .create()

        // The typed name is saved before the dialog closes, so it is kept when the user goes to
        // pick a photo. pickProfilePhoto's callback refreshes the card afterwards.
        photoBtn.setOnClickListener {
            saveProfileName(input.text.toString())
            dialog.dismiss()
            pickProfilePhoto.launch("image/*")
        }

        dialog.show()
    }

    /**
     * True if the trimmed name contains either of the two substrings, ignoring case, anywhere in
     * the text.
     */
    private fun isLegacyAccountLabel(name: String): Boolean {
        val n = name.trim()
        return n.contains("youtube", ignoreCase = true) ||
            n.contains("იუთუბ", ignoreCase = true)
    }

    /**
     * The text is stored exactly as typed, untrimmed. When logged in, the AuthManager profile gets
     * this name together with the currently stored avatar path.
     */
    private fun saveProfileName(raw: String) {
        UserManager.setUsername(this, raw)
        if (AuthManager.isLoggedIn(this)) {
            AuthManager.updateCurrentProfile(
                this,
                raw,
                UserManager.getAvatarPath(this)
            )
        }
    }

    private fun setupListeners() {
        // Logging out refreshes the card and shows a toast at once. Logging in opens
        // LoginActivity, and onResume refreshes the card on return.
        btnLoginYoutube.setOnClickListener {
            if (AuthManager.isLoggedIn(this)) {
                AuthManager.logout(this)
                updateUserProfileUI()
                Toast.makeText(this, getString(R.string.settings_logged_out), Toast.LENGTH_SHORT).show()
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }

        layoutProfile.setOnClickListener {
            showEditProfileDialog()
        }

        layoutTheme.setOnClickListener {
            showThemePicker()
        }

        layoutCheckUpdate.setOnClickListener {
            AppUpdateChecker.check(this)
        }

        layoutAppSettings.setOnClickListener {
            startActivity(Intent(this, AppSettingsActivity::class.java))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
        layoutShareApp.setOnClickListener { SupportShareHelper.shareLink(this) }
        layoutClearCache.setOnClickListener { clearAppCache() }

        // The privacy row is looked up here rather than kept in a field, since only its click
        // handler needs it.
        val privacyRow = findViewById<LinearLayout>(R.id.layoutPrivacyPolicy)
        privacyRow.setOnClickListener {
            startActivity(Intent(this, PrivacyPolicyActivity::class.java))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    /**
     * Converts dp to pixels by truncation. At density 2.75, dp(14) is 38.5, which becomes 38.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * The picker is built in code as a dark scrolling list with one row per ThemeManager theme.
     * The current theme's row is marked as selected.
     */
    private fun showThemePicker() {
        val root = ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(Color.parseColor("#FF121212"))
            setPadding(dp(8), dp(4), dp(8), dp(8))
        }
        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#FF121212"))
        }
        root.addView(list, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.theme_dialog_title))
            .setView(root)
            .create()

        val currentId = ThemeManager.getThemeId(this)
        for (theme in ThemeManager.themes) {
            list.addView(
                createThemeRow(theme, theme.id == currentId) {
                    // The theme id is persisted before recreate(), so the rebuilt activity reads
                    // the new theme. The label and dismiss run first on this instance. RESULT_OK
                    // is set for any activity that started this one for a result.
                    ThemeManager.setThemeId(this, theme.id)
                    txtThemeValue.text = ThemeManager.getThemeLabel(this@SettingsActivity)
                    dialog.dismiss()
                    // Recreate so the new theme is applied across the whole UI.
                    recreate()
                    setResult(RESULT_OK)
                }
            )
        }
        dialog.show()
    }

    /**
     * Each row holds a 28dp oval swatch, a label column that takes the remaining width through
     * weight 1, and a selected tag at the far end. The selected row also gets a bold label.
     */
    private fun createThemeRow(theme: CymeRoTheme, selected: Boolean, onClick: () -> Unit): View {
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(dp(12), dp(10), dp(12), dp(10))
            isClickable = true
            isFocusable = true
            setBackgroundResource(android.R.drawable.list_selector_background)
            setOnClickListener { onClick() }

            val swatch = View(this@SettingsActivity).apply {
                // The swatch blends the theme's primary color into its window background from
                // top-left to bottom-right, ringed by a 2dp accent stroke.
                background = GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    intArrayOf(theme.primary, theme.windowBg)
                ).apply {
                    shape = GradientDrawable.OVAL
                    setStroke(dp(2), theme.accent)
                }
            }
            addView(swatch, LinearLayout.LayoutParams(dp(28), dp(28)))

            val labels = LinearLayout(this@SettingsActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), 0, dp(8), 0)
            }
            labels.addView(TextView(this@SettingsActivity).apply {
                text = ThemeManager.getThemeLabel(this@SettingsActivity, theme.id)
                setTextColor(Color.WHITE)
                textSize = 16f
                typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            })
            // Only the "auto_colors" theme gets a second, smaller hint line under its name.
            if (theme.id == "auto_colors") {
                labels.addView(TextView(this@SettingsActivity).apply {
                    text = getString(R.string.theme_auto_hint)
                    setTextColor(Color.parseColor("#B0B8C0"))
                    textSize = 12f
                })
            }
            addView(labels, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

            if (selected) {
                addView(TextView(this@SettingsActivity).apply {
                    text = getString(R.string.theme_selected)
                    setTextColor(theme.primary)
                    textSize = 13f
                })
            }
        }
    }

    /**
     * Any exception while walking the cache shows "0 MB" instead of a size.
     */
    private fun calculateCacheSize() {
        try {
            txtCacheSize.text = formatSize(getDirSize(cacheDir))
        } catch (e: Exception) {
            txtCacheSize.text = "0 MB"
        }
    }

    /**
     * Sums file lengths by recursing into subdirectories. When listFiles returns null, such as for
     * an unreadable directory, it adds 0.
     */
    private fun getDirSize(dir: File): Long {
        var size: Long = 0
        val files = dir.listFiles()
        if (files != null) {
            for (file in files) {
                if (file.isDirectory) {
                    size += getDirSize(file)
                } else {
                    size += file.length()
                }
            }
        }
        return size
    }

    /**
     * Sizes of 1 MiB or more are shown in MB, smaller ones in KB, with one decimal place. For
     * example, 1,572,864 bytes gives 1.5 MB, and 512,000 bytes is about 0.49 MB, so it shows 500.0
     * KB. The default locale sets the decimal separator, as in "1,5 MB".
     */
    private fun formatSize(sizeInBytes: Long): String {
        val mb = sizeInBytes.toDouble() / (1024 * 1024)
        if (mb >= 1.0) {
            return String.format(Locale.getDefault(), "%.1f MB", mb)
        } else {
            val kb = sizeInBytes.toDouble() / 1024
            return String.format(Locale.getDefault(), "%.1f KB", kb)
        }
    }

    /**
     * deleteRecursively removes the cacheDir folder along with its contents. The recount
     * afterwards shows whatever is left.
     */
    private fun clearAppCache() {
        try {
            cacheDir.deleteRecursively()
            Toast.makeText(this, getString(R.string.settings_cache_cleared), Toast.LENGTH_SHORT).show()
            calculateCacheSize()
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.settings_cache_failed), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A tap shrinks the button to 97% over 80 ms, then restores it over 120 ms. The support sheet
     * opens only after both animations finish.
     */
    private fun setupSupportButton() {
        val btn = findViewById<View>(R.id.btnSupportApp)
        btn.setOnClickListener { v ->
            v.animate().scaleX(0.97f).scaleY(0.97f).setDuration(80).withEndAction {
                v.animate().scaleX(1f).scaleY(1f).setDuration(120).withEndAction {
                    SupportShareHelper.show(this)
                }.start()
            }.start()
        }
    }

    /**
     * The helper sees each event first, and its return value is ignored, so the scroll view and
     * buttons still receive every touch.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        swipeClose.onTouch(event)
        return super.dispatchTouchEvent(event)
    }

    /**
     * The fade is applied on every finish, including one started by the swipe gesture.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
