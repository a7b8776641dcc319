/*
 * Shows a login screen that closes itself as soon as a session exists. On start it tries automatic
 * entry before any layout is built, then offers email and password login, social providers and a
 * switch to registration. Google results return through googleLauncher, which is registered as a
 * field so it is in place before the activity starts. Each successful path ends in finish().
 */
package com.cymero.musicplayer

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

class LoginActivity : CymeRoActivity() {

    private val googleLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (AuthSocialHelper.completeGoogleSignIn(this, result.data)) {
            finish()
            // Returning skips the fallback session check once sign-in has already succeeded.
            return@registerForActivityResult
        }
        // Sign-in result not accepted; still leave if a session already exists or can be restored
        if (AuthManager.isLoggedIn(this) || AuthSocialHelper.tryAutoEnter(this)) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Running this before setContentView means a restored session never inflates the login
        // layout.
        if (AuthSocialHelper.tryAutoEnter(this)) {
            finish()
            return
        }
        setContentView(R.layout.activity_login)
        val btnLogin = findViewById<Button>(R.id.btnLogin)
        // Clearing the tint list stops the theme tint from covering the drawable set on the next
        // line.
        btnLogin.backgroundTintList = null
        btnLogin.background = ContextCompat.getDrawable(this, R.drawable.bg_auth_button)
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        AuthSocialHelper.bindProviders(this, findViewById(R.id.socialRow), googleLauncher)

        findViewById<TextView>(R.id.txtGoRegister).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
            // Finishing here replaces login with registration instead of stacking both screens.
            finish()
        }
        btnLogin.setOnClickListener {
            val email = findViewById<EditText>(R.id.inputEmail).text.toString()
            val password = findViewById<EditText>(R.id.inputPassword).text.toString()
            // Whitespace-only input counts as blank, so loginEmail only receives fields with
            // visible characters.
            if (email.isBlank() || password.isBlank()) {
                Toast.makeText(this, getString(R.string.auth_fill_all), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (AuthManager.loginEmail(this, email, password)) {
                finish()
            } else {
                Toast.makeText(this, getString(R.string.auth_login_failed), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
