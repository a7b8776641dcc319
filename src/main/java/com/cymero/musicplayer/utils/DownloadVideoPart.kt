/*
 * Fetches the video stream of a split download into tempVideo, sharing progress with the audio
 * part through two atomic counters.
 */
package com.cymero.musicplayer.utils

import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

internal fun downloadVideoPart(
    videoUrl: String,
    tempVideo: File,
    job: DownloadStorageManager.ActiveDownload,
    videoPct: AtomicInteger,
    audioPct: AtomicInteger,
    nm: NotificationManager,
    builder: NotificationCompat.Builder,
    id: Int
) {
    // The parameter order here is videoPct then audioPct, the reverse of the audio helper, but
    // reportBoth receives them in the same order from both.
    DownloadStorageManager.downloadFileResumable(videoUrl, tempVideo, job) { p ->
        videoPct.set(p); reportBoth(videoPct, audioPct, nm, builder, id)
    }
}
