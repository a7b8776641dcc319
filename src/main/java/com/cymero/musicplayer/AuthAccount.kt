/*
 * Stores one login account; displayName joins the non-blank first and last names with one space.
 */
package com.cymero.musicplayer

data class AuthAccount(
    val email: String,
    val passwordHash: String,
    val salt: String,
    val firstName: String,
    val lastName: String,
    val avatarPath: String,
    val provider: String,
) {
    val displayName: String
        get() = listOf(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ")
}
