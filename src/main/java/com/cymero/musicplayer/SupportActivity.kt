/*
 * Calls SupportShareHelper.show with itself, then finishes at once with no transition animation.
 */
package com.cymero.musicplayer

import android.os.Bundle

class SupportActivity : CymeRoActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SupportShareHelper.show(this)
        finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }
}
