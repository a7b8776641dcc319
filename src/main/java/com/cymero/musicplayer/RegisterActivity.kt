/*
 * Registration screen. It reads the name, email and both password fields, and checks locally that
 * the passwords match. It then lets AuthManager.registerEmail validate and store the account. A
 * null result closes the screen; any other result is turned into an error toast and the form stays
 * open for correction.
 */
package com.cymero.musicplayer

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat

class RegisterActivity : CymeRoActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        val btnRegister = findViewById<Button>(R.id.btnRegister)
        // Clearing the tint first keeps the theme's button tint from recolouring the custom
        // drawable set on the next line.
        btnRegister.backgroundTintList = null
        btnRegister.background = ContextCompat.getDrawable(this, R.drawable.bg_auth_button)
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.txtGoLogin).setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
        btnRegister.setOnClickListener {
            // Fields are read at tap time, so any edits made since the screen opened are seen.
            fun field(id: Int) = findViewById<EditText>(id).text.toString()
            val password = field(R.id.inputPassword)
            if (password != field(R.id.inputPasswordConfirm)) {
                Toast.makeText(this, getString(R.string.auth_password_mismatch), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val error = AuthManager.registerEmail(
                this,
                field(R.id.inputFirstName),
                field(R.id.inputLastName),
                field(R.id.inputEmail),
                password,
            )
            if (error == null) {
                finish()
                return@setOnClickListener
            }
            // Only the codes "email", "name" and "password" are told apart; any other non-null
            // code, including an unknown one, is shown as the email-already-exists message.
            val message = when (error) {
                "email" -> R.string.auth_email_invalid
                "name" -> R.string.auth_fill_all
                "password" -> R.string.auth_password_short
                else -> R.string.auth_email_exists
            }
            Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show()
        }
    }
}
