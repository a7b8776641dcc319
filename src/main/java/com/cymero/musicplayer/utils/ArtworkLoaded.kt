/*
 * Passes the loaded artwork bytes straight to the given callback.
 */
package com.cymero.musicplayer.utils

internal fun artworkLoaded(onLoaded: (ByteArray) -> Unit, bytes: ByteArray) {
    onLoaded(bytes)
}
