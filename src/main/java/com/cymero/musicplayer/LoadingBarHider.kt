/*
 * Wraps one progress bar so callers can remove it from layout.
 */
package com.cymero.musicplayer

import android.view.View
import android.widget.ProgressBar

class LoadingBarHider(private val loadingBar: ProgressBar) {
    fun hide() {
        loadingBar.visibility = View.GONE
    }
}
