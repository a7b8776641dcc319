/*
 * Downloads the separate video and audio streams of a YouTube item in parallel into cache files,
 * muxes them into one file, then saves it and records the track. The two streams report progress
 * through two AtomicIntegers, and reportBoth merges them into one notification percentage. The
 * temp files are registered on the job. The finally block deletes them and drops the notification
 * id from activeDownloads and lastProgressAt, whether the download succeeds, fails or is
 * cancelled.
 */
package com.cymero.musicplayer.utils

import androidx.core.app.NotificationCompat
import com.cymero.musicplayer.models.YouTubeItem
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun muxedVideoDownloadTask(
    appContext: android.content.Context,
    extension: String,
    job: DownloadStorageManager.ActiveDownload,
    notificationManager: android.app.NotificationManager,
    notifBuilder: NotificationCompat.Builder,
    notificationId: Int,
    finalOutputFile: File,
    fileName: String,
    mimeType: String,
    item: YouTubeItem,
    title: String,
    videoUrl: String,
    audioUrl: String,
) {
    val tempVideo = File(appContext.cacheDir, "temp_v_${System.currentTimeMillis()}")
    val tempAudio = File(appContext.cacheDir, "temp_a_${System.currentTimeMillis()}")
    val tempMuxed = File(appContext.cacheDir, "temp_m_${System.currentTimeMillis()}.$extension")
    // The temp files are registered before any download starts, so partial files are deleted too.
    job.temps.add(tempVideo); job.temps.add(tempAudio); job.temps.add(tempMuxed)

    // ორივე ნაკადის პროგრესი — 50/50 წილი
    val videoPct = AtomicInteger(0)
    val audioPct = AtomicInteger(0)

    try {
        // coroutineScope returns only when both parts finish. If one part throws, the other is
        // cancelled and the exception reaches the catch.
        coroutineScope {
            val videoPart = async {
                downloadVideoPart(videoUrl, tempVideo, job, videoPct, audioPct, notificationManager, notifBuilder, notificationId)
            }
            val audioPart = async {
                downloadAudioPart(audioUrl, tempAudio, job, audioPct, videoPct, notificationManager, notifBuilder, notificationId)
            }
            videoPart.await(); audioPart.await()
        }
        // A cancel can be flagged on the job without any exception, so the flag is checked before
        // muxing starts.
        if (job.cancelled) throw DownloadStorageManager.DownloadCancelled()

        DownloadStorageManager.reportProgress(notificationManager, notifBuilder, notificationId, 98, force = true)

        val success = VideoAudioMuxer.mux(tempVideo, tempAudio, tempMuxed)

        // The file counts as saved only if mux returns true and the muxed file exists and is
        // non-empty. Any other outcome is treated as a failure.
        if (success && tempMuxed.exists() && tempMuxed.length() > 0) {
            val savedFile = DownloadStorageManager.saveFileSafely(appContext, tempMuxed, finalOutputFile, fileName, mimeType)

            val savedPath = savedFile.absolutePath
            DownloadStorageManager.saveDownloadedTrack(appContext, item, savedPath, notificationId, isVideo = true)
            DownloadStorageManager.showDownloadFinished(appContext, notificationManager, title, notificationId)
        } else {
            throw Exception("შეერთება ჩაიშალა")
        }
    } catch (e: Exception) {
        // A cancel, whether thrown or flagged on the job, only removes the notification. Every
        // other error prints the stack trace and shows a failure notification.
        if (e !is DownloadStorageManager.DownloadCancelled && e !is kotlinx.coroutines.CancellationException && !job.cancelled) {
            e.printStackTrace()
            DownloadStorageManager.showDownloadFailed(notificationManager, notifBuilder, title, notificationId)
        } else {
            // გაუქმებული ჩამოტვირთვა — შეტყობინების მოხსნა
            try {
                notificationManager.cancel(notificationId)
            } catch (_: Exception) {
            }
        }
    } finally {
        DownloadStorageManager.activeDownloads.remove(notificationId)
        DownloadStorageManager.lastProgressAt.remove(notificationId)
        job.temps.forEach { it.delete() }
    }
}

internal fun reportBoth(
    videoPct: AtomicInteger,
    audioPct: AtomicInteger,
    notificationManager: android.app.NotificationManager,
    notifBuilder: NotificationCompat.Builder,
    notificationId: Int
) {
    // The combined value is the mean of both percentages with integer division. For example, video
    // 80 and audio 45 give 62. Both at 100 give 100, which is capped at 99, so 100 only follows
    // the finish.
    val combined = ((videoPct.get() + audioPct.get()) / 2).coerceIn(0, 99)
    DownloadStorageManager.reportProgress(notificationManager, notifBuilder, notificationId, combined)
}
