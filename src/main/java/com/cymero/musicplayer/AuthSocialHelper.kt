/*
 * Drives Google sign-in and turns a Google account into a local session through AuthManager.
 * bindProviders puts one Google button in a row, and its click runs beginGoogleSignIn. That method
 * checks, in order, an existing session or last signed-in account, Play services availability, and
 * a silent sign-in, and opens the launcher's sign-in UI only when all of these fail. The caller
 * must pass the launcher's result intent to completeGoogleSignIn. Every path ends in
 * applyGoogleAccount, which logs in or registers and then caches the avatar on a shared background
 * thread.
 */
package com.cymero.musicplayer

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AuthSocialHelper {

    private fun googleOptions(activity: Activity): GoogleSignInOptions {
        val b = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestProfile()
        // A missing or unreadable client id becomes an empty string, so the ID token step below is
        // skipped instead of failing the build.
        val token = try {
            activity.getString(R.string.default_web_client_id).trim()
        } catch (_: Exception) {
            ""
        }
        // An ID token is requested only when the value looks like a web OAuth client id; otherwise
        // sign-in still works, but with email and profile only.
        if (token.isNotEmpty() && token.contains(".apps.googleusercontent.com")) {
            b.requestIdToken(token)
        }
        return b.build()
    }

    /**
     * One worker thread is shared by all calls, so avatar downloads run one at a time off the main
     * thread.
     */
    private val backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    fun tryAutoEnter(activity: Activity): Boolean {
        if (AuthManager.isLoggedIn(activity)) return true
        // An existing session wins outright; otherwise the account cached from an earlier Google
        // sign-in is tried.
        return applyGoogleAccount(activity, GoogleSignIn.getLastSignedInAccount(activity))
    }

    fun completeGoogleSignIn(activity: Activity, data: Intent?): Boolean {
        val account = readAccount(data)
        // The result intent can carry no account, for example after a cancel or a read error, so
        // the last signed-in account is the fallback.
        if (applyGoogleAccount(activity, account)) return true
        return applyGoogleAccount(activity, GoogleSignIn.getLastSignedInAccount(activity))
    }

    fun beginGoogleSignIn(activity: Activity, launcher: ActivityResultLauncher<Intent>) {
        if (tryAutoEnter(activity)) {
            // A session already exists, so the calling screen is closed instead of showing
            // sign-in.
            if (!activity.isFinishing) activity.finish()
            return
        }
        val gms = GoogleApiAvailability.getInstance()
        val code = gms.isGooglePlayServicesAvailable(activity)
        if (code != ConnectionResult.SUCCESS) {
            // Only user-fixable errors get a dialog; for any other code the method returns with
            // nothing launched.
            if (gms.isUserResolvableError(code)) {
                gms.getErrorDialog(activity, code, 2404)?.show()
            }
            return
        }
        val client = GoogleSignIn.getClient(activity, googleOptions(activity))
        // The listeners are bound to the activity, and each one checks isFinishing so a closing
        // screen is not acted on.
        client.silentSignIn()
            .addOnSuccessListener(activity) { account ->
                if (activity.isFinishing) return@addOnSuccessListener
                if (applyGoogleAccount(activity, account)) activity.finish()
                else launchGoogleUi(activity, launcher, client)
            }
            .addOnFailureListener(activity) {
                if (!activity.isFinishing) launchGoogleUi(activity, launcher, client)
            }
    }

    private fun launchGoogleUi(
        activity: Activity,
        launcher: ActivityResultLauncher<Intent>,
        client: GoogleSignInClient
    ) {
        // Launch failures are swallowed, so the click then has no visible effect.
        try {
            launcher.launch(client.signInIntent)
        } catch (_: Exception) {
        }
    }

    private fun readAccount(data: Intent?): GoogleSignInAccount? {
        if (data == null) return null
        return try {
            // getResult throws ApiException when sign-in failed; that and any other exception map
            // to null.
            GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
        } catch (_: Exception) {
            null
        }
    }

    fun bindProviders(activity: Activity, row: LinearLayout, googleLauncher: ActivityResultLauncher<Intent>) {
        val dm = activity.resources.displayMetrics
        // With density 2.75, dp(56) gives 154 pixels.
        fun dp(value: Int): Int = (value * dm.density).toInt()
        // Clearing the row first means binding again does not add duplicate buttons.
        row.removeAllViews()

        val googleBtn = ImageButton(activity).apply {
            setImageResource(R.drawable.ic_brand_google)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(dp(8), dp(8), dp(8), dp(8))
            background = null
            contentDescription = activity.getString(R.string.auth_social_login)
            setOnClickListener { beginGoogleSignIn(activity, googleLauncher) }
        }
        row.gravity = Gravity.CENTER
        row.addView(googleBtn, LinearLayout.LayoutParams(dp(56), dp(56)))
    }

    private fun applyGoogleAccount(activity: Activity, account: GoogleSignInAccount?): Boolean {
        if (account == null) return false
        // Order: trimmed email, then the account name if the email is blank or null, then an empty
        // string.
        val email = (account.email?.trim())
            ?.ifBlank { account.account?.name?.trim().orEmpty() }
            ?: account.account?.name?.trim().orEmpty()
        // Without any e-mail, derive a local address from the Google account id
        val safeEmail = when {
            email.isNotBlank() -> email
            !account.id.isNullOrBlank() -> "google_${account.id}@cymero.local"
            else -> ""
        }
        if (safeEmail.isBlank()) return false
        val fullName = account.displayName?.trim().orEmpty()
        // limit = 2 keeps the rest of the name as the last name: "Ana Maria Lopez" gives "Ana" and
        // "Maria Lopez". Without a name, the part before "@" becomes the first name.
        val nameParts = if (fullName.isNotBlank()) fullName.split(Regex("\\s+"), limit = 2)
        else listOf(safeEmail.substringBefore("@").substringBefore("@cymero"), "")
        val photoUrl = account.photoUrl?.toString()?.trim().orEmpty()
        AuthManager.loginOrRegisterSocial(
            activity,
            email = safeEmail,
            firstName = nameParts.getOrNull(0)?.ifBlank { "User" } ?: "User",
            lastName = nameParts.getOrNull(1).orEmpty(),
            avatarUrl = photoUrl,
            provider = "google"
        )
        if (photoUrl.isNotBlank()) {
            // The application context is captured so the background task does not hold on to the
            // activity.
            val appContext = activity.applicationContext
            backgroundExecutor.execute {
                val cachedAvatar = UserManager.cacheRemoteAvatar(appContext, photoUrl)
                if (cachedAvatar.isNotBlank()) {
                    // The name comes from the stored display name, then the Google name, then the
                    // email's local part.
                    val name = AuthManager.currentAccount(appContext)?.displayName.orEmpty()
                        .ifBlank { fullName }
                        .ifBlank { safeEmail.substringBefore("@") }
                    AuthManager.updateCurrentProfile(appContext, name, cachedAvatar)
                }
            }
        }
        // The result reports whether AuthManager actually holds a session, not just whether the
        // call ran.
        return AuthManager.isLoggedIn(activity)
    }
}
