/*
 * Fills an already-open download bottom sheet with audio and video choices once the stream data is
 * ready. load() swaps the spinner for the scroll view and adds an audio section, a divider and a
 * video section, with one row per choice. Each row is built by addDownloadRow, which closes the
 * sheet before running the row's action. Audio rows, and video streams that carry their own audio,
 * go to DownloadStorageManager. Video-only streams go to the activity's matched-audio download,
 * launched on the IO dispatcher.
 */
package com.cymero.musicplayer

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.utils.DownloadStorageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.schabi.newpipe.extractor.stream.VideoStream

class DownloadDialogContentLoader(
    private val loadingBar: ProgressBar,
    private val scroll: ScrollView,
    private val activity: FullPlayerActivity,
    private val audioUrl: String?,
    private val contentContainer: LinearLayout,
    private val distinctStreams: List<VideoStream>,
    private val density: Float,
    private val onlineItem: YouTubeItem,
    private val dialog: BottomSheetDialog,
    private val targetUrl: String
) {

    fun load(): Boolean {
        // The spinner is removed from the layout rather than just hidden, so the scroll view takes
        // its place.
        loadingBar.visibility = View.GONE
        scroll.visibility = View.VISIBLE

        // SECTION: AUDIO
        addSectionHeader(activity, contentContainer, density, activity.getString(R.string.section_audio), "🎵")

        // A null or blank URL gets a grey notice instead of the two audio rows, so the section
        // never shows up empty.
        if (audioUrl != null && !audioUrl.isBlank()) {
            addDownloadRow(activity, contentContainer, density, dialog, "M4A", "128 kbps") {
                startAudioM4a(activity, onlineItem, audioUrl)
            }
            addDownloadRow(activity, contentContainer, density, dialog, "MP3", "320 kbps") {
                startAudioMp3(activity, onlineItem, audioUrl)
            }
        } else {
            val noAudio = TextView(activity).apply {
                text = activity.getString(R.string.audio_unavailable)
                setTextColor(Color.GRAY)
                setPadding((8 * density).toInt(), (6 * density).toInt(), 0, (6 * density).toInt())
            }
            contentContainer.addView(noAudio)
        }

        // Divider
        val divider = View(activity).apply {
            setBackgroundColor(Color.parseColor("#333333"))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (1 * density).toInt()
            ).apply {
                topMargin = (12 * density).toInt()
                bottomMargin = (6 * density).toInt()
            }
        }
        contentContainer.addView(divider)

        // SECTION: VIDEO
        addSectionHeader(activity, contentContainer, density, activity.getString(R.string.section_video), "🎬")

        // An empty list gets the grey unavailable notice; otherwise each stream gets one row, in
        // list order.
        if (distinctStreams.isNotEmpty()) {
            for (stream in distinctStreams) {
                val height = extractHeight(stream.resolution)
                // A positive height gives labels such as "1080p". Otherwise the raw resolution is
                // used, and "HD" only when that is null too.
                val baseRes = if (height > 0) "${height}p" else stream.resolution ?: "HD"
                // Branches are checked from the top, so the highest matching threshold wins. For
                // example, 1440 gives "1440p 2K QHD", 720 gives "720p HD", and 480 stays "480p".
                val quality = when {
                    height >= 2160 -> "$baseRes 4K UHD"
                    height >= 1440 -> "$baseRes 2K QHD"
                    height >= 720 -> "$baseRes HD"
                    else -> baseRes
                }
                // Any one of the four checks marks the stream as MP4. A null format makes the
                // first two false, so only the URL text can still match.
                val isMp4 = stream.format?.suffix.equals("mp4", ignoreCase = true) ||
                           stream.format?.name.equals("MPEG_4", ignoreCase = true) ||
                           stream.content.contains("mime=video%2Fmp4") ||
                           stream.content.contains("video/mp4")
                val formatTag = if (isMp4) "MP4" else "WEBM"
                addDownloadRow(activity, contentContainer, density, dialog, formatTag, quality) {
                    // baseRes is passed rather than quality, so the download is labelled without
                    // the "4K UHD" style suffix.
                    videoStreamDownload(stream, activity, onlineItem, baseRes, isMp4, targetUrl, audioUrl)
                }
            }
        } else {
            val noVideo = TextView(activity).apply {
                text = activity.getString(R.string.video_unavailable)
                setTextColor(Color.GRAY)
                setPadding((8 * density).toInt(), (6 * density).toInt(), 0, (6 * density).toInt())
            }
            contentContainer.addView(noVideo)
        }

        // Posting delays the scroll until the queued layout of the new rows has run. The Boolean
        // returned is View.post's own result, true when the runnable was queued.
        return scroll.post { scrollToTop(scroll) }
    }

    private fun startAudioM4a(activity: FullPlayerActivity, item: YouTubeItem, url: String) {
        // The last argument is false here and true only for the MP3 choice. After the download is
        // started, the activity's download button is refreshed.
        DownloadStorageManager.startAudioDownload(activity, item, url, "M4A 128k", false)
        activity.updateDownloadButtonUI()
    }

    private fun startAudioMp3(activity: FullPlayerActivity, item: YouTubeItem, url: String) {
        DownloadStorageManager.startAudioDownload(activity, item, url, "MP3 320k", true)
        activity.updateDownloadButtonUI()
    }

    private fun videoStreamDownload(vStream: VideoStream, activity: FullPlayerActivity,
                                    item: YouTubeItem, resLabel: String, isMp4: Boolean,
                                    targetUrl: String,
                                    audioUrl: String?) {
        // A video-only stream has no sound of its own, so it goes through the activity's path that
        // pairs it with audio. That work is tied to the activity's lifecycle scope and kept off
        // the main thread.
        if (vStream.isVideoOnly) {
            activity.lifecycleScope.launch(Dispatchers.IO) {
                activity.downloadWithMatchedAudio(isMp4, targetUrl, audioUrl, item, vStream, resLabel)
            }
        } else {
            // A stream that already includes audio is downloaded straight from its content URL,
            // and the button is refreshed right away.
            DownloadStorageManager.startVideoDownload(activity, item, vStream.content, resLabel, isMp4)
            activity.updateDownloadButtonUI()
        }
    }

    private fun scrollToTop(scroll: ScrollView) {
        scroll.scrollTo(0, 0)
    }
}

/** Title line of one section, e.g. the audio or the video choices. */
internal fun addSectionHeader(ctx: Context, container: LinearLayout, density: Float, title: String, icon: String) {
    container.addView(TextView(ctx).apply {
        text = "$icon  $title"
        setTextColor(Color.WHITE)
        textSize = 16f
        setTypeface(typeface, Typeface.BOLD)
        setPadding((8 * density).toInt(), (10 * density).toInt(), 0, (6 * density).toInt())
    })
}

/** One choice: a format tag in its own colour and the quality; a tap closes the sheet and starts it. */
internal fun addDownloadRow(
    ctx: Context,
    container: LinearLayout,
    density: Float,
    dialog: BottomSheetDialog,
    formatTag: String,
    quality: String,
    onClick: () -> Unit
) {
    val pad = (8 * density).toInt()
    val row = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(pad, pad, pad, pad)
        // The sheet is dismissed before the action runs, so every choice closes it, whatever the
        // action does afterwards.
        setOnClickListener {
            dialog.dismiss()
            onClick()
        }
    }
    row.addView(TextView(ctx).apply {
        text = formatTag
        setTextColor(Color.WHITE)
        setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.CENTER
        minWidth = (56 * density).toInt()
        setPadding(pad, pad / 2, pad, pad / 2)
        // Only the three listed tags get their own colour. Every other tag, including the WEBM tag
        // from load, falls through to the last colour.
        setBackgroundColor(
            when (formatTag) {
                "M4A" -> 0xFF2E7D32
                "MP3" -> 0xFF1565C0
                "MP4" -> 0xFFC62828
                else -> 0xFF6A1B9A
            }.toInt()
        )
    })
    row.addView(TextView(ctx).apply {
        text = quality
        setTextColor(Color.LTGRAY)
        textSize = 15f
        setPadding(pad * 2, 0, 0, 0)
    })
    container.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
}
