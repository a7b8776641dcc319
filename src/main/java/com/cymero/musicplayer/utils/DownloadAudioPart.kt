/*
 * Fetches the audio stream of a split download into tempAudio, sharing progress with the video
 * part through two atomic counters.
 */
package com.cymero.musicplayer.utils

import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

internal fun downloadAudioPart(
    audioUrl: String,
    tempAudio: File,
    job: DownloadStorageManager.ActiveDownload,
    audioPct: AtomicInteger,
    videoPct: AtomicInteger,
    nm: NotificationManager,
    builder: NotificationCompat.Builder,
    id: Int
) {
    // Each callback stores the audio percentage before calling reportBoth, so that call sees the
    // newest audio value.
    DownloadStorageManager.downloadFileResumable(audioUrl, tempAudio, job) { p ->
        audioPct.set(p); reportBoth(videoPct, audioPct, nm, builder, id)
    }
}
