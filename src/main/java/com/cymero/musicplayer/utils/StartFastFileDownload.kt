/*
 * Runs a single-file download into a cache temp file, then saves it to storage, records it as a
 * downloaded track, asks the media scanner to index it and shows a finished notification. On
 * cancellation it only clears the notification. On other failures it hands the URL to
 * enqueueSystemDownload and shows a failure only if that returns false. The finally block always
 * clears the job's bookkeeping and temp files.
 */
package com.cymero.musicplayer.utils

import android.app.NotificationManager
import android.content.Context
import android.media.MediaScannerConnection
import androidx.core.app.NotificationCompat
import com.cymero.musicplayer.models.YouTubeItem
import java.io.File

internal fun startFastFileDownload(
    appContext: Context,
    job: DownloadStorageManager.ActiveDownload,
    directUrl: String,
    relDir: File,
    fileName: String,
    mimeType: String,
    displayItem: YouTubeItem,
    id: Int,
    isVideo: Boolean,
    nm: NotificationManager,
    displayTitle: String,
    builder: NotificationCompat.Builder
) {
    val tempFile = File(appContext.cacheDir, "dl_${System.nanoTime()}")
    // The file is registered before downloading so the finally block deletes it even when the
    // download throws.
    job.temps.add(tempFile)
    try {
        DownloadStorageManager.downloadFileResumable(directUrl, tempFile, job) { p ->
            DownloadStorageManager.reportProgress(nm, builder, id, p)
        }
        // Cancellation is raised as an exception so the catch block takes the quiet cancel path.
        if (job.cancelled) throw DownloadStorageManager.DownloadCancelled()
        if (!tempFile.exists() || tempFile.length() == 0L) throw Exception("ცარიელი ფაილი")

        val saved = DownloadStorageManager.saveFileSafely(appContext, tempFile, relDir, fileName, mimeType)
        DownloadStorageManager.saveDownloadedTrack(appContext, displayItem, saved.absolutePath, id, isVideo)

        // A scanner failure is ignored because the file is already saved and recorded.
        try {
            MediaScannerConnection.scanFile(
                appContext, arrayOf(saved.absolutePath), arrayOf(mimeType), null
            )
        } catch (_: Exception) {}

        DownloadStorageManager.showDownloadFinished(appContext, nm, displayTitle, id)
    } catch (e: Exception) {
        if (e is DownloadStorageManager.DownloadCancelled || job.cancelled) {
            try { nm.cancel(id) } catch (_: Exception) {}
            return
        }
        e.printStackTrace()
        // The fallback retries the same URL, target directory and file name.
        val sysOk = DownloadStorageManager.enqueueSystemDownload(
            appContext, displayItem, directUrl, relDir, fileName,
            mimeType, displayTitle, isVideo
        )
        if (sysOk) {
            try { nm.cancel(id) } catch (_: Exception) {}
        } else {
            DownloadStorageManager.showDownloadFailed(nm, builder, displayTitle, id)
        }
    } finally {
        DownloadStorageManager.activeDownloads.remove(id)
        DownloadStorageManager.lastProgressAt.remove(id)
        job.temps.forEach { it.delete() }
    }
}
