/*
 * Delegates directly to PlayerManager.skipAfterLoadFailure with no checks of its own.
 */
package com.cymero.musicplayer.utils

internal fun skipAfterLoadFailureAction() {
    PlayerManager.skipAfterLoadFailure()
}
