/*
 * Drives the register and login screens by real clicks against the stub content server. It checks
 * the toast each rejected form shows, the stored login state, and the links between the two
 * screens. The register helper builds the screen, fills the five fields, clicks and drains the
 * main looper. Within a test, each step relies on the account and login state left by the steps
 * before it.
 */
package com.cymero.musicplayer

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    companion object {
        /**
         * configureApp is called only after start, once for the whole class.
         */
        @BeforeClass @JvmStatic fun start() { ContentServer.start(); ContentServer.configureApp() }
        @AfterClass @JvmStatic fun stop() = ContentServer.stop()
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Each pair is a view id and its text. An id that finds no EditText makes setText throw.
     */
    private fun fill(activity: Activity, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }

    /**
     * confirm defaults to password, so a call without it always passes the match check.
     */
    private fun register(first: String, last: String, email: String, password: String, confirm: String = password): RegisterActivity {
        val r = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        fill(r, R.id.inputFirstName to first, R.id.inputLastName to last, R.id.inputEmail to email,
            R.id.inputPassword to password, R.id.inputPasswordConfirm to confirm)
        r.findViewById<View>(R.id.btnRegister).performClick()
        // Draining the looper lets work posted by the click finish before the caller reads
        // isFinishing or the toast.
        shadowOf(Looper.getMainLooper()).idle()
        return r
    }

    @Test
    fun registrationShowsEachFailureThenRegisters() {
        // Each case breaks one rule and expects that rule's message: passwords that differ, an
        // address with no @ or domain, a blank first name, and a three-character password.
        val cases = listOf(
            listOf("Nino", "Beridze", "nino@example.com", "secret1", "secret2") to R.string.auth_password_mismatch,
            listOf("Nino", "Beridze", "nino", "secret1", "secret1") to R.string.auth_email_invalid,
            listOf("", "Beridze", "nino@example.com", "secret1", "secret1") to R.string.auth_fill_all,
            listOf("Nino", "Beridze", "nino@example.com", "abc", "abc") to R.string.auth_password_short,
        )
        cases.forEach { (f, message) ->
            assertFalse(register(f[0], f[1], f[2], f[3], f[4]).isFinishing)
            assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
        }
        // None of the rejected forms logged anyone in.
        assertFalse(AuthManager.isLoggedIn(app))

        // The account is registered with a mixed-case address. The later duplicate check with the
        // lower-case address must still find it.
        assertTrue(register("Nino", "Beridze", "Nino@Example.com", "secret1").isFinishing)
        assertTrue(AuthManager.isLoggedIn(app))
        // The username is the first and last name joined by one space.
        assertEquals("Nino Beridze", UserManager.getUsername(app))

        register("Other", "Person", "nino@example.com", "secret2")
        assertEquals(app.getString(R.string.auth_email_exists), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emailLogin() {
        register("Nino", "Beridze", "nino@example.com", "secret1")
        // Logging out keeps the stored account, so the login below can find it.
        AuthManager.logout(app)

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fill(login, R.id.inputEmail to "nino@example.com", R.id.inputPassword to "wrong-one")
        login.findViewById<View>(R.id.btnLogin).performClick()
        // No looper drain here: the test expects the failure toast to be shown during the click
        // itself.
        assertEquals(app.getString(R.string.auth_login_failed), ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)

        // Only the password is refilled, and the email stays from before.
        fill(login, R.id.inputPassword to "secret1")
        login.findViewById<View>(R.id.btnLogin).performClick()
        assertTrue(login.isFinishing)
        assertTrue(AuthManager.isLoggedIn(app))

        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A live session leaves the login screen at once.
        assertTrue(again.isFinishing)
    }

    @Test
    fun registerAndLoginLinkToEachOther() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.txtGoRegister).performClick()
        // nextStartedActivity returns the next intent that screen started.
        assertEquals(RegisterActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        val r = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        r.findViewById<View>(R.id.txtGoLogin).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(r).nextStartedActivity.component?.className)
        // The register screen also finishes when it links to login; the login screen is not
        // checked for this.
        assertTrue(r.isFinishing)
    }

    @Test
    fun googleSignInWithoutPlayServicesShowsTheirDialog() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val row = login.findViewById<LinearLayout>(R.id.socialRow)
        // The row holds exactly one sign-in button.
        assertEquals(1, row.childCount)
        row.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The tap shows a dialog instead of logging in, and both the session and the screen stay
        // as they were.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(AuthManager.isLoggedIn(app))
        assertFalse(login.isFinishing)
    }
}
