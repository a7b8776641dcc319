/*
 * Extracts a theme from a frame bitmap, then recycles the frame even if extraction throws, so
 * callers must not reuse it.
 */
package com.cymero.musicplayer

import android.graphics.Bitmap
import com.cymero.musicplayer.utils.ThemeManager
import com.cymero.musicplayer.utils.CymeRoTheme

suspend fun extractSampledTheme(frame: Bitmap): CymeRoTheme? {
    return try {
        ThemeManager.extractAutoTheme(frame)
    } finally {
        if (!frame.isRecycled) {
            frame.recycle()
        }
    }
}
