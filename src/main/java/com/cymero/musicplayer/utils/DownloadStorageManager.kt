/*
 * Runs downloads on a background coroutine scope, shows their progress in notifications and keeps
 * the list of saved files as JSON in shared preferences. Each start method goes through
 * launchDownload, which takes a new id, registers an ActiveDownload and posts a notification under
 * that id before handing the task to the IO scope. The same id keys the notification and the
 * throttle time in lastProgressAt, so reportProgress, showDownloadFinished and showDownloadFailed
 * all replace one notification. Cancellation is cooperative: downloadFileResumable checks the
 * job's flag and throws DownloadCancelled. The saved list is always read and rewritten whole, and
 * addRecords and removeDownloadedTrack do that under one lock.
 */
package com.cymero.musicplayer.utils

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.app.NotificationCompat
import com.cymero.musicplayer.R
import com.cymero.musicplayer.models.YouTubeItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Request

/**
 * Downloads (audio, video, video merged with audio) and the list of saved and imported tracks.
 * Files go to the app's own external Music/Movies folder under "CymeRo", so the stored path stays
 * readable without storage permission.
 */
object DownloadStorageManager {
    private const val PREFS = "cymero_downloads"
    private const val KEY_TRACKS = "downloaded_tracks"
    /**
     * One channel for every download notification; launchDownload creates it on Android 8.0 and
     * later.
     */
    private const val CHANNEL_ID = "cymero_downloads"
    /**
     * Minimum gap between two progress notifications for one id.
     */
    private const val PROGRESS_INTERVAL_MS = 500L

    /**
     * State shared between the caller and the IO task; cancelled is volatile so a flag set on
     * another thread is seen by the copy loop.
     */
    class ActiveDownload(val item: YouTubeItem) {
        val temps = CopyOnWriteArrayList<File>()
        @Volatile var cancelled = false
    }

    /**
     * Not an IOException, so the retry loop in downloadFileResumable does not catch it and the
     * download ends at once.
     */
    class DownloadCancelled : Exception()

    /** One saved file; url is the local path. */
    private data class Record(
        val url: String,
        val title: String,
        val uploaderName: String,
        val thumbnail: String
    )

    /**
     * Running jobs keyed by their notification id.
     */
    val activeDownloads = ConcurrentHashMap<Int, ActiveDownload>()
    val lastProgressAt = ConcurrentHashMap<Int, Long>()

    /**
     * SupervisorJob keeps one failed download from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The seed is the current second modulo 100000 plus 1000, so the first id lies between 1001
     * and 101000; a clock whose seconds end in 12345 gives a first id of 13346.
     */
    private val nextId = AtomicInteger((System.currentTimeMillis() / 1000 % 100000).toInt() + 1000)
    private val lock = Any()

    /**
     * mp3 picks both the extension and the MIME type; audio goes to the music folder with no label
     * in its name.
     */
    fun startAudioDownload(ctx: Context, item: YouTubeItem, url: String, label: String, mp3: Boolean) {
        val ext = if (mp3) "mp3" else "m4a"
        val mime = if (mp3) "audio/mpeg" else "audio/mp4"
        launchDownload(ctx, item, label) { app, job, nm, builder, id ->
            startFastFileDownload(app, job, url, storageDir(app, false), fileName(item, null, ext), mime, item, id, false, nm, item.title, builder)
        }
    }

    fun startVideoDownload(ctx: Context, item: YouTubeItem, url: String, resLabel: String, isMp4: Boolean) {
        val ext = if (isMp4) "mp4" else "webm"
        launchDownload(ctx, item, resLabel) { app, job, nm, builder, id ->
            startFastFileDownload(app, job, url, storageDir(app, true), fileName(item, resLabel, ext), "video/$ext", item, id, true, nm, item.title, builder)
        }
    }

    /**
     * Takes separate video and audio URLs and hands both to the muxed task, with the same folder,
     * name and MIME rules as startVideoDownload.
     */
    fun startMuxedVideoDownload(ctx: Context, item: YouTubeItem, videoUrl: String, audioUrl: String, resLabel: String, isMp4: Boolean) {
        val ext = if (isMp4) "mp4" else "webm"
        launchDownload(ctx, item, resLabel) { app, job, nm, builder, id ->
            muxedVideoDownloadTask(app, ext, job, nm, builder, id, storageDir(app, true), fileName(item, resLabel, ext), "video/$ext", item, item.title, videoUrl, audioUrl)
        }
    }

    /** Registers the job and shows its notification before returning; the transfer runs on IO. */
    private fun launchDownload(
        ctx: Context,
        item: YouTubeItem,
        label: String,
        task: suspend (Context, ActiveDownload, NotificationManager, NotificationCompat.Builder, Int) -> Unit
    ) {
        // Only the application context reaches the IO task, so the caller's context is not held
        // while the download runs.
        val app = ctx.applicationContext
        val id = nextId.incrementAndGet()
        val job = ActiveDownload(item)
        activeDownloads[id] = job
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, app.getString(R.string.downloaded_title), NotificationManager.IMPORTANCE_LOW)
            )
        }
        // An indeterminate bar is shown until the first percent arrives; the builder is passed on
        // so later updates keep this title and subtext.
        val builder = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(item.title)
            .setSubText(label)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setProgress(100, 0, true)
        nm.notify(id, builder.build())
        // Returns right away; the task runs on the IO dispatcher.
        scope.launch { task(app, job, nm, builder, id) }
    }

    private fun storageDir(ctx: Context, isVideo: Boolean): File {
        val type = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_MUSIC
        // Without external storage, the app's internal files folder is used with the same
        // subfolder.
        val base = ctx.getExternalFilesDir(type) ?: File(ctx.filesDir, type)
        return File(base, "CymeRo").apply { mkdirs() }
    }

    private fun fileName(item: YouTubeItem, label: String?, ext: String): String {
        // Characters not allowed in file names become underscores, then the title is trimmed, cut
        // to 80 characters and replaced by track if blank; Intro/Outro: Live with label 720p and
        // mp4 gives Intro_Outro_ Live (720p).mp4.
        val title = item.title.replace(Regex("[\\\\/:*?\"<>|\\n\\r]"), "_").trim().take(80).ifBlank { "track" }
        return if (label == null) "$title.$ext" else "$title ($label).$ext"
    }

    /**
     * Blocking. Continues a partial file with a Range request (up to 3 tries) and reports whole
     * percents; throws [DownloadCancelled] once the job is cancelled.
     */
    fun downloadFileResumable(url: String, dest: File, job: ActiveDownload, onProgress: (Int) -> Unit) {
        var lastError: IOException? = null
        repeat(3) {
            if (job.cancelled) throw DownloadCancelled()
            // The file's current length is the resume point on every try, so bytes from a failed
            // try are kept.
            val have = if (dest.exists()) dest.length() else 0L
            val request = Request.Builder().url(url).header("User-Agent", PlaybackHttp.USER_AGENT)
                .apply { if (have > 0) header("Range", "bytes=$have-") }
                .build()
            try {
                // A 416 answer to a Range request means nothing lies past the bytes held, so the
                // file counts as complete and this returns without reporting 100.
                PlaybackHttp.client.newCall(request).execute().use { response ->
                    if (response.code == 416 && have > 0) return
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    val body = response.body ?: throw IOException("empty body")
                    // Append only on 206; a 200 answer carries the whole file, so it is written
                    // again from the start.
                    val append = have > 0 && response.code == 206
                    val start = if (append) have else 0L
                    // contentLength counts only the bytes still sent, so start is added: with
                    // 1,000,000 held and 4,000,000 sent, total is 5,000,000, and a first read of
                    // 65,536 bytes reports 21. An unknown length gives -1 and no percent until the
                    // final 100.
                    val total = body.contentLength().takeIf { it > 0 }?.plus(start) ?: -1L
                    var done = start
                    var lastPct = -1
                    FileOutputStream(dest, append).use { out ->
                        body.byteStream().use { input ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                // Checked before every read, so cancellation stops the copy within
                                // one buffer.
                                if (job.cancelled) throw DownloadCancelled()
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                done += n
                                if (total > 0) {
                                    val pct = (done * 100 / total).toInt()
                                    if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                                }
                            }
                        }
                    }
                    // A stream ending short counts as an IO failure, so the next try resumes from
                    // the new length.
                    if (total > 0 && done < total) throw IOException("incomplete")
                    onProgress(100)
                    return
                }
            } catch (e: IOException) {
                // IO errors are retried; after the third, the last one is thrown.
                lastError = e
            }
        }
        throw lastError ?: IOException("download failed")
    }

    /** At most one update per half second unless forced or finished. */
    fun reportProgress(nm: NotificationManager, builder: NotificationCompat.Builder, id: Int, percent: Int, force: Boolean = false) {
        val now = System.currentTimeMillis()
        val last = lastProgressAt[id] ?: 0L
        // After an update shown at 1000 ms, a 40 percent update at 1300 ms is dropped and one at
        // 1500 ms is shown; 100 percent always goes through.
        if (!force && percent < 100 && now - last < PROGRESS_INTERVAL_MS) return
        lastProgressAt[id] = now
        builder.setProgress(100, percent, false).setContentText("$percent%")
        nm.notify(id, builder.build())
    }

    /** Copies the finished temp file into relDir under a free name and returns the saved file. */
    fun saveFileSafely(ctx: Context, src: File, relDir: File, fileName: String, mimeType: String): File {
        relDir.mkdirs()
        // Split at the last dot, so a.b.mp3 keeps a.b as its base.
        val base = fileName.substringBeforeLast('.')
        val ext = fileName.substringAfterLast('.', "")
        var dest = File(relDir, fileName)
        var n = 1
        // With song.mp3 taken, song (1).mp3 is tried, then song (2).mp3.
        while (dest.exists()) dest = File(relDir, "$base ($n).$ext").also { n++ }
        // copyTo without overwrite throws if dest exists, which the loop above rules out at the
        // time of its check.
        src.copyTo(dest)
        return dest
    }

    fun saveDownloadedTrack(ctx: Context, item: YouTubeItem, path: String, id: Int, isVideo: Boolean) {
        // The local path is the record's url, so a repeat save of the same path replaces the old
        // entry.
        addRecords(ctx, listOf(Record(path, item.title, item.uploaderName, item.thumbnail)))
    }

    /** Fallback through the system downloader; the record is saved at once with the target path. */
    fun enqueueSystemDownload(
        ctx: Context, item: YouTubeItem, url: String, relDir: File, fileName: String,
        mimeType: String, title: String, isVideo: Boolean
    ): Boolean = try {
        val dest = File(relDir.apply { mkdirs() }, fileName)
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(title)
            .setMimeType(mimeType)
            .addRequestHeader("User-Agent", PlaybackHttp.USER_AGENT)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationUri(Uri.fromFile(dest))
        (ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        // Written as soon as enqueue returns, before the system downloader has created the file at
        // this path.
        saveDownloadedTrack(ctx, item, dest.absolutePath, 0, isVideo)
        true
    } catch (e: Exception) {
        e.printStackTrace()
        // Any failure returns false, and one thrown before saveDownloadedTrack leaves no record.
        false
    }

    fun showDownloadFinished(ctx: Context, nm: NotificationManager, title: String, id: Int) {
        // A fresh builder drops the progress bar and ongoing flag; the same id replaces the
        // progress notification.
        val done = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(title)
            .setContentText(ctx.getString(R.string.downloaded_title))
            .setAutoCancel(true)
            .build()
        nm.notify(id, done)
    }

    fun showDownloadFailed(nm: NotificationManager, builder: NotificationCompat.Builder, title: String, id: Int) {
        // Reuses the progress builder, so its subtext stays; progress 0 of 0 removes the bar and
        // the notification becomes dismissible.
        builder.setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle(title)
            .setContentText(null)
            .setProgress(0, 0, false)
            .setOngoing(false)
            .setAutoCancel(true)
        nm.notify(id, builder.build())
    }

    private fun readRecords(ctx: Context): MutableList<Record> {
        val json = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TRACKS, null)
            ?: return mutableListOf()
        return try {
            // Unparsable JSON or a null result gives an empty list, so callers always get a list
            // they can change.
            Gson().fromJson(json, object : TypeToken<MutableList<Record>>() {}.type) ?: mutableListOf()
        } catch (_: Exception) {
            mutableListOf()
        }
    }

    private fun writeRecords(ctx: Context, records: List<Record>) {
        // The whole list goes in as one JSON string; apply writes it to disk in the background.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_TRACKS, Gson().toJson(records)).apply()
    }

    /** Newest first; a record for the same path is replaced. */
    private fun addRecords(ctx: Context, added: List<Record>) = synchronized(lock) {
        val records = readRecords(ctx)
        for (r in added) {
            // Each added record is removed wherever it was and put at index 0, so within added the
            // last ends on top.
            records.removeAll { it.url == r.url }
            records.add(0, r)
        }
        writeRecords(ctx, records)
    }

    fun getDownloadedTracks(ctx: Context): List<YouTubeItem> =
        readRecords(ctx).map { YouTubeItem(it.url, it.title, it.uploaderName, it.thumbnail) }

    /** Drops the record; with deleteFile the file on the device goes too. */
    fun removeDownloadedTrack(ctx: Context, path: String, deleteFile: Boolean) {
        // Only the list update is locked; the file delete below runs outside it.
        synchronized(lock) {
            val records = readRecords(ctx)
            records.removeAll { it.url == path }
            writeRecords(ctx, records)
        }
        if (deleteFile) File(path).delete()
    }

    /** Adds local files to the list in the given order (the last ends on top); returns how many were new. */
    fun importLocalFiles(ctx: Context, files: List<File>): Int {
        // Paths already listed are skipped, so importing the same files twice adds nothing the
        // second time.
        val known = readRecords(ctx).map { it.url }.toSet()
        val fresh = files.filter { it.absolutePath !in known }
        // Imported files take their name without extension as title and their folder name as
        // uploader, with no thumbnail.
        addRecords(ctx, fresh.map { Record(it.absolutePath, it.nameWithoutExtension, it.parentFile?.name ?: "", "") })
        return fresh.size
    }
}
