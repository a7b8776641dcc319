/*
 * Keeps login accounts as a JSON array in private shared preferences, with the signed-in account's
 * email as the session key. Email sign-up, email login, social sign-in and profile edits each read
 * the whole list and change one entry, matched by normalized email. saveAccount then writes the
 * whole list back. Starting a session or editing the profile copies the account's name and avatar
 * into UserManager. Logout clears only the session key and the UserManager display, so stored
 * accounts remain.
 */
package com.cymero.musicplayer

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

object AuthManager {
    private const val PREFS = "cymero_auth"
    private const val KEY_ACCOUNTS = "accounts"
    private const val KEY_SESSION = "session_email"

    fun isLoggedIn(context: Context): Boolean = currentEmail(context).isNotBlank()

    fun currentAccount(context: Context): AuthAccount? {
        val email = currentEmail(context)
        if (email.isBlank()) return null
        return accounts(context).firstOrNull { it.email == email }
    }

    /**
     * Returns false when no account has the normalized email, when the account's provider is not
     * email, or when the salted hash differs; only a full match starts a session.
     */
    fun loginEmail(context: Context, email: String, password: String): Boolean {
        val normalized = normalize(email)
        val account = accounts(context).firstOrNull { it.email == normalized } ?: return false
        if (account.provider != "email") return false
        if (account.passwordHash != hash(password, account.salt)) return false
        setSession(context, account)
        return true
    }

    /**
     * Returns null on success, or the code of the first failed check in the order email, name,
     * password, exists. The new account takes the avatar UserManager currently holds.
     */
    fun registerEmail(
        context: Context,
        firstName: String,
        lastName: String,
        email: String,
        password: String,
    ): String? {
        val normalized = normalize(email)
        if (!normalized.contains("@") || normalized.length < 5) return "email"
        if (firstName.isBlank() || lastName.isBlank()) return "name"
        if (password.length < 6) return "password"
        if (accounts(context).any { it.email == normalized }) return "exists"
        // A random salt for each account means equal passwords give different hashes.
        val salt = UUID.randomUUID().toString()
        val guestAvatar = UserManager.getAvatarPath(context)
        val account = AuthAccount(
            email = normalized,
            passwordHash = hash(password, salt),
            salt = salt,
            firstName = firstName.trim(),
            lastName = lastName.trim(),
            avatarPath = guestAvatar,
            provider = "email",
        )
        saveAccount(context, account)
        setSession(context, account)
        return null
    }

    fun loginOrRegisterSocial(
        context: Context,
        email: String,
        firstName: String,
        lastName: String,
        avatarUrl: String?,
        provider: String,
    ) {
        val normalized = normalize(email)
        val existing = accounts(context).firstOrNull { it.email == normalized }

        // Names from the social profile win. The stored account only fills gaps.
        val googleNamed = firstName.isNotBlank() || lastName.isNotBlank()
        // A stored account's names count only when its display name is non-blank and is not a
        // legacy label.
        val kept = existing?.takeIf { it.displayName.isNotBlank() && !isLegacyAccountLabel(it.displayName) }
        val actualFirst = when {
            googleNamed -> firstName.ifBlank { normalized.substringBefore("@") }
            kept != null -> kept.firstName
            else -> normalized.substringBefore("@")
        }
        val actualLast = if (googleNamed) lastName else (kept?.lastName ?: "")
        // The avatar is taken from the first of these that is usable: the given URL, a kept
        // account's avatar, any non-blank stored avatar, then the current UserManager avatar
        // unless it contains ytimg; otherwise it is empty.
        val actualAvatar = when {
            avatarUrl.isNullOrBlank() -> null
            else -> avatarUrl
        } ?: existing?.takeIf { it.displayName.isNotBlank() && !isLegacyAccountLabel(it.displayName) }
            ?.avatarPath?.takeIf { it.isNotBlank() }
            ?: existing?.avatarPath?.takeIf { it.isNotBlank() }
            ?: UserManager.getAvatarPath(context)
                .takeIf { it.isNotBlank() && !it.contains("ytimg", ignoreCase = true) }
                .orEmpty()

        // An existing account keeps its hash, salt and provider, so an email account can still log
        // in with its password after a social sign-in.
        val account = AuthAccount(
            email = normalized,
            passwordHash = existing?.passwordHash.orEmpty(),
            salt = existing?.salt.orEmpty(),
            firstName = actualFirst,
            lastName = actualLast,
            avatarPath = actualAvatar,
            provider = existing?.provider ?: provider,
        )
        saveAccount(context, account)
        setSession(context, account)
    }

    fun logout(context: Context) {
        prefs(context).edit().remove(KEY_SESSION).apply()
        UserManager.clearDisplay(context)
    }

    /**
     * Does nothing without a session. The name splits at the first whitespace run, so "Ann Marie
     * Lee" gives Ann and "Marie Lee". A blank avatar keeps the old one.
     */
    fun updateCurrentProfile(context: Context, displayName: String, avatarPath: String) {
        val current = currentAccount(context) ?: return
        val parts = displayName.trim().split(Regex("\\s+"), limit = 2)
        val updated = current.copy(
            firstName = parts.getOrNull(0).orEmpty(),
            lastName = parts.getOrNull(1).orEmpty(),
            avatarPath = avatarPath.ifBlank { current.avatarPath },
        )
        saveAccount(context, updated)
        applyToProfile(context, updated)
    }

    private fun setSession(context: Context, account: AuthAccount) {
        prefs(context).edit().putString(KEY_SESSION, account.email).apply()
        applyToProfile(context, account)
    }

    /**
     * A blank name falls back to the current username and then to the email's local part; a blank
     * avatar leaves UserManager's avatar as it is.
     */
    private fun applyToProfile(context: Context, account: AuthAccount) {
        val displayName = account.displayName.ifBlank { UserManager.getUsername(context) }
        UserManager.setUsername(context, displayName.ifBlank { account.email.substringBefore("@") })
        val avatar = account.avatarPath.ifBlank { UserManager.getAvatarPath(context) }
        if (avatar.isNotBlank()) UserManager.setAvatarPath(context, avatar)
    }

    /**
     * Drops any entry with the same email and appends the account, so an updated account moves to
     * the end of the list.
     */
    private fun saveAccount(context: Context, account: AuthAccount) {
        val items = accounts(context).filterNot { it.email == account.email } + account
        val arr = JSONArray()
        items.forEach { item ->
            arr.put(
                JSONObject().apply {
                    put("email", item.email)
                    put("passwordHash", item.passwordHash)
                    put("salt", item.salt)
                    put("firstName", item.firstName)
                    put("lastName", item.lastName)
                    put("avatarPath", item.avatarPath)
                    put("provider", item.provider)
                },
            )
        }
        prefs(context).edit().putString(KEY_ACCOUNTS, arr.toString()).apply()
    }

    /**
     * A missing key reads as an empty array, and entries without a provider default to email.
     * Malformed JSON yields an empty list, so the next saveAccount writes a list holding only its
     * own account.
     */
    private fun accounts(context: Context): List<AuthAccount> {
        val raw = prefs(context).getString(KEY_ACCOUNTS, "[]") ?: "[]"
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val item = arr.getJSONObject(i)
                    add(
                        AuthAccount(
                            email = item.optString("email"),
                            passwordHash = item.optString("passwordHash"),
                            salt = item.optString("salt"),
                            firstName = item.optString("firstName"),
                            lastName = item.optString("lastName"),
                            avatarPath = item.optString("avatarPath"),
                            provider = item.optString("provider", "email"),
                        ),
                    )
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun isLegacyAccountLabel(name: String): Boolean {
        val value = name.trim()
        return value.contains("youtube", ignoreCase = true) ||
            value.contains("იუთუბ", ignoreCase = true)
    }

    private fun currentEmail(context: Context): String =
        prefs(context).getString(KEY_SESSION, "")?.trim().orEmpty()

    private fun normalize(email: String): String = email.trim().lowercase()

    /**
     * Hex SHA-256 of the salt followed by the password, 64 lowercase characters.
     */
    private fun hash(password: String, salt: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest("$salt$password".toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
