/*
 * Runs a promotional share flow. A counter in private preferences opens a dialog on every seventh
 * launch, and the dialog shows each installed app from a three-entry catalog as a toggleable chip.
 * The share button sends a cached promo image plus text to the chosen apps. Zero or one selection
 * makes a single launch; two or more start a session kept in this object's fields, where each
 * target is launched in turn and the next only starts once onHostResumed sees the same activity
 * instance come back. clearShareSession resets that state whenever the queue empties or session
 * data is missing.
 */
package com.cymero.musicplayer

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayDeque

object SupportShareHelper {
    private const val PREFS = "cymero_share_promo"
    private const val KEY_OPEN_COUNT = "app_open_count"
    /**
     * A launch shows the promo when the stored count is a multiple of this: counts 7 and 14 show
     * it, count 8 does not.
     */
    private const val PROMO_EVERY = 7

    /**
     * Image, text and queue for a multi-target share session. beginSequentialShare fills them,
     * launchNextFromQueue drains them and clearShareSession empties them. As object fields they
     * outlive the activity that started the session.
     */
    private var pendingShareImageUri: android.net.Uri? = null
    private var pendingShareText: String? = null
    private val pendingShareTargetQueue = ArrayDeque<Target>()
    /**
     * True only between launching one queued target and the host resuming; onHostResumed ignores
     * every resume while it is false.
     */
    private var awaitingShareReturn = false
    /**
     * Identity hash of the activity that launched the current queued target; 0 when no session is
     * running.
     */
    private var shareHostIdentity: Int = 0

    fun maybeShowLaunchPromo(activity: Activity) {
        if (activity.isFinishing) return
        val prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
        // The counter is incremented and stored on every call that gets past the finishing check,
        // whether or not the promo is then shown.
        val count = prefs.getInt(KEY_OPEN_COUNT, 0) + 1
        prefs.edit().putInt(KEY_OPEN_COUNT, count).apply()
        if (count % PROMO_EVERY != 0) return
        activity.window?.decorView?.postDelayed({
            // The activity may have finished or been destroyed (recreated) during the 700 ms delay.
            if (!activity.isFinishing && !activity.isDestroyed) show(activity, cancelOnTouchOutside = true)
        }, 700)
    }

    // Continues a multi-app share once the user comes back from the previous target app.
    fun onHostResumed(activity: Activity) {
        if (!awaitingShareReturn) return
        // A resume from a different activity instance, including a recreated one, is ignored and
        // leaves the session pending.
        if (System.identityHashCode(activity) != shareHostIdentity) return
        // Cleared before the delayed launch so a second resume inside the 400 ms window returns
        // early instead of launching another target.
        awaitingShareReturn = false
        activity.window?.decorView?.postDelayed({
            // If the activity finished during the delay, the remaining queue stays in memory until
            // the next beginSequentialShare clears it.
            if (!activity.isFinishing) {
                launchNextFromQueue(activity)
            }
        }, 400)
    }

    fun show(activity: Activity, cancelOnTouchOutside: Boolean = true) {
        if (activity.isFinishing) return
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_support_share, null, false)
        dialog.setContentView(view)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog is 92% of the screen width, truncated: 1080 px gives 993 px.
        dialog.window?.setLayout(
            (activity.resources.displayMetrics.widthPixels * 0.92f).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val promo = view.findViewById<ImageView>(R.id.imgSharePromo)
        // An exception while opening or reading the raw image hides the image view instead of
        // failing the dialog; the click listener below is still attached.
        try {
            activity.resources.openRawResource(R.raw.cymero_share_promo).use { input ->
                promo.setImageBitmap(BitmapFactory.decodeStream(input))
            }
        } catch (_: Exception) {
            promo.visibility = View.GONE
        }
        promo.setOnClickListener { openDownloadLink(activity) }

        val row = view.findViewById<LinearLayout>(R.id.rowShareTargets)
        val emptyApps = view.findViewById<TextView>(R.id.txtShareEmptyApps)
        // Only installed apps get chips, and each one starts selected.
        val targets = installedTargets(activity)

        if (targets.isEmpty()) {
            emptyApps.visibility = View.VISIBLE
            row.visibility = View.GONE
        } else {
            emptyApps.visibility = View.GONE
            row.visibility = View.VISIBLE
            targets.forEach { target ->
                val chip = LayoutInflater.from(activity)
                    .inflate(R.layout.item_share_target, row, false) as LinearLayout
                bindShareTarget(chip, target)
                // Tapping flips the flag on the shared Target object, which the share button's
                // filter reads later, then rebinds the chip to show the new state.
                chip.setOnClickListener {
                    target.selected = !target.selected
                    bindShareTarget(chip, target)
                }
                row.addView(chip)
            }
        }

        view.findViewById<View>(R.id.btnDoShare).setOnClickListener { shareBtn ->
            shareBtn.animate().scaleX(0.97f).scaleY(0.97f).setDuration(70).withEndAction {
                shareBtn.animate().scaleX(1f).scaleY(1f).setDuration(110).start()
                val selected = targets.filter { it.selected && !it.resolvedPackage.isNullOrBlank() }
                share(activity, selected)
                dialog.dismiss()
            }.start()
        }

        dialog.show()
    }

    data class Target(
        val id: String,
        val label: String,
        val iconRes: Int,
        val packages: List<String>,
        var selected: Boolean = true,
        var resolvedPackage: String? = null
    )

    private val shareOrder = listOf("facebook", "instagram", "tiktok")

    /**
     * Selection is shown both through the chip's selected state and the check icon. INVISIBLE
     * rather than GONE keeps the icon's space, so a chip does not change size when toggled.
     */
    private fun bindShareTarget(chip: LinearLayout, target: Target) {
        chip.isSelected = target.selected
        chip.findViewById<ImageView>(R.id.imgShareAppIcon).setImageResource(target.iconRes)
        chip.findViewById<TextView>(R.id.txtShareAppLabel).text = target.label
        chip.findViewById<ImageView>(R.id.imgShareAppCheck).visibility =
            if (target.selected) View.VISIBLE else View.INVISIBLE
    }

    private fun installedTargets(activity: Activity): List<Target> {
        val pm = activity.packageManager
        val catalog = listOf(
            Target(
                id = "facebook",
                label = activity.getString(R.string.share_app_facebook),
                iconRes = R.drawable.ic_brand_facebook,
                packages = listOf("com.facebook.katana", "com.facebook.lite")
            ),
            Target(
                id = "instagram",
                label = activity.getString(R.string.share_app_instagram),
                iconRes = R.drawable.ic_brand_instagram,
                packages = listOf("com.instagram.android")
            ),
            Target(
                id = "tiktok",
                label = activity.getString(R.string.share_app_tiktok),
                iconRes = R.drawable.ic_brand_tiktok,
                packages = listOf("com.zhiliaoapp.musically", "com.ss.android.ugc.trill")
            )
        )
        // For each catalog entry, the first installed package in list order is used, so if both
        // packages of an entry are installed the earlier one wins. Entries with no installed
        // package are dropped.
        return catalog.mapNotNull { target ->
            target.packages.firstOrNull { isInstalled(pm, it) }?.let { pkg ->
                target.copy(selected = true, resolvedPackage = pkg)
            }
        }
    }

    /**
     * Any exception from the lookup counts as not installed.
     */
    private fun isInstalled(pm: PackageManager, packageName: String): Boolean = try {
        pm.getPackageInfo(packageName, 0)
        true
    } catch (_: Exception) {
        false
    }

    private fun share(activity: Activity, targets: List<Target>) {
        val text = buildShareText(activity)
        // Every path needs the image, so a failure to prepare it stops the share with a toast
        // before anything launches.
        val imageUri = preparePromoUri(activity)
        if (imageUri == null) {
            Toast.makeText(activity, R.string.settings_share_failed, Toast.LENGTH_SHORT).show()
            return
        }

        // No target opens a chooser, one target launches directly without a session, and only two
        // or more use the queued session.
        if (targets.isEmpty()) {
            launchShare(activity, null, imageUri, text)
            return
        }
        if (targets.size == 1) {
            launchShare(activity, targets[0], imageUri, text)
            return
        }

        beginSequentialShare(activity, targets, imageUri, text)
    }

    private fun beginSequentialShare(
        activity: Activity,
        targets: List<Target>,
        imageUri: android.net.Uri,
        text: String
    ) {
        // Any leftover session from an earlier share is dropped first.
        clearShareSession()
        shareHostIdentity = System.identityHashCode(activity)
        pendingShareImageUri = imageUri
        pendingShareText = text

        // The queue follows shareOrder, not the selection order: a selection of [tiktok, facebook]
        // is queued as facebook then tiktok. A target whose id is not in shareOrder is queued only
        // when no target matched at all.
        shareOrder.forEach { id ->
            targets.firstOrNull { it.id == id }?.let { pendingShareTargetQueue.addLast(it) }
        }
        if (pendingShareTargetQueue.isEmpty()) {
            targets.forEach { pendingShareTargetQueue.addLast(it) }
        }

        launchNextFromQueue(activity)
    }

    private fun launchNextFromQueue(activity: Activity) {
        // Each missing piece ends the session. An empty queue is the normal end after the last
        // target.
        val target = pendingShareTargetQueue.pollFirst() ?: run {
            clearShareSession()
            return
        }
        val imageUri = pendingShareImageUri ?: run {
            clearShareSession()
            return
        }
        val text = pendingShareText ?: run {
            clearShareSession()
            return
        }
        // Set before launching so that onHostResumed continues with the next target after the user
        // comes back from this app.
        awaitingShareReturn = true
        shareHostIdentity = System.identityHashCode(activity)
        try {
            launchShare(activity, target, imageUri, text)
        } catch (_: Exception) {
            awaitingShareReturn = false
            launchNextFromQueue(activity)
        }
    }

    private fun clearShareSession() {
        pendingShareTargetQueue.clear()
        pendingShareImageUri = null
        pendingShareText = null
        awaitingShareReturn = false
        shareHostIdentity = 0
    }

    /**
     * Text-only share through a chooser, independent of any session state.
     */
    fun shareLink(activity: Activity) {
        val text = buildShareText(activity)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.settings_share_subject))
        }
        try {
            activity.startActivity(
                Intent.createChooser(intent, activity.getString(R.string.support_share_action))
            )
        } catch (_: Exception) {
            Toast.makeText(activity, R.string.settings_share_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun openDownloadLink(activity: Activity) {
        val url = downloadLink(activity)
        // A blank link does nothing.
        if (url.isBlank()) return
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            Toast.makeText(activity, R.string.settings_share_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun buildFeedShareIntent(
        activity: Activity,
        target: Target?,
        packageName: String?,
        imageUri: android.net.Uri,
        text: String
    ): Intent {
        // A blank package name is treated as none, which leaves the intent open to any receiver.
        val pkg = packageName?.takeIf { it.isNotBlank() }
        return Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, imageUri)
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.settings_share_subject))
            // Read access to the content URI is granted through the flag. When a package is known
            // it is also granted explicitly to that package, and a failed explicit grant is
            // ignored.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (pkg != null) {
                setPackage(pkg)
                try {
                    activity.grantUriPermission(pkg, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } catch (_: Exception) {
                }
            }
            // The extra text key is added only for the target whose id is tiktok.
            if (target?.id == "tiktok") {
                putExtra("com.zhiliaoapp.musically.extra.SHARE_TEXT", text)
            }
        }
    }

    private fun launchShare(
        activity: Activity,
        target: Target?,
        imageUri: android.net.Uri,
        text: String
    ) {
        // A null target, or one without a resolved package, goes through a chooser; otherwise the
        // intent goes straight to the resolved package.
        val pkg = target?.resolvedPackage

        try {
            val shareIntent = buildFeedShareIntent(activity, target, pkg, imageUri, text)
            if (pkg.isNullOrBlank()) {
                activity.startActivity(
                    Intent.createChooser(
                        buildFeedShareIntent(activity, null, null, imageUri, text),
                        activity.getString(R.string.support_share_action)
                    )
                )
            } else {
                activity.startActivity(shareIntent)
            }
        } catch (_: Exception) {
            // If the first attempt throws, a simpler intent without subject or explicit grant is
            // tried, with the same choice between chooser and direct launch.
            try {
                val fallback = Intent(Intent.ACTION_SEND).apply {
                    type = "image/jpeg"
                    putExtra(Intent.EXTRA_STREAM, imageUri)
                    putExtra(Intent.EXTRA_TEXT, text)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (!pkg.isNullOrBlank()) setPackage(pkg)
                }
                activity.startActivity(
                    if (pkg.isNullOrBlank()) {
                        Intent.createChooser(fallback, activity.getString(R.string.support_share_action))
                    } else {
                        fallback
                    }
                )
            } catch (_: Exception) {
                Toast.makeText(activity, R.string.settings_share_failed, Toast.LENGTH_SHORT).show()
                // Inside a session, a target that fails both attempts opens no app, so no return
                // from it will advance the queue; it advances here instead.
                if (awaitingShareReturn) {
                    awaitingShareReturn = false
                    launchNextFromQueue(activity)
                }
            }
        }
    }

    /**
     * Returns the trimmed literal. The string resource is used only when the literal is blank, and
     * an empty result means there is no link.
     */
    fun downloadLink(activity: Activity): String {
        val res = activity.getString(R.string.cymero_download_url).trim()
        return "https://app-download.example".trim().ifBlank { res }.ifBlank { "" }
    }

    fun buildShareText(activity: Activity): String {
        val link = downloadLink(activity)
        // A blank link selects the text variant without a link.
        return if (link.isNotBlank()) {
            activity.getString(R.string.support_share_text_with_link, link)
        } else {
            activity.getString(R.string.support_share_text_no_link)
        }
    }

    private fun preparePromoUri(activity: Activity): android.net.Uri? {
        return try {
            // The promo is copied into a cache subfolder so FileProvider can serve it. The
            // authority is the package name plus ".fileprovider", and it has to match a declared
            // provider or getUriForFile throws.
            val dir = File(activity.cacheDir, "share")
            dir.mkdirs()
            val out = File(dir, "cymero_share_promo.jpg")
            // An existing copy is reused unless it is smaller than 1024 bytes, so a partial
            // 500-byte file is rewritten on the next call.
            if (!out.exists() || out.length() < 1024L) {
                activity.resources.openRawResource(R.raw.cymero_share_promo).use { input ->
                    FileOutputStream(out).use { output -> input.copyTo(output) }
                }
            }
            FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", out)
        } catch (_: Exception) {
            null
        }
    }
}
