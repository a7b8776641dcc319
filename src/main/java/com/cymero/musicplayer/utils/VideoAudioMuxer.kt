/*
 * Merges the first video track of one file with the first audio track of another into a new file,
 * reading samples with MediaExtractor and writing them with MediaMuxer. mux checks the inputs,
 * picks WebM or MP4 from the video MIME type, then interleaves samples by timestamp until both
 * extractors run out. On any exception the output is deleted, and the finally block releases the
 * extractors and muxer on every path. The result is true only when a non-empty output file exists.
 */
package com.cymero.musicplayer.utils

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.nio.ByteBuffer

object VideoAudioMuxer {
    private const val TAG = "VideoAudioMuxer"

    /**
     * აერთიანებს ცალკე ვიდეო და აუდიო ფაილს ერთ კონტეინერში (mp4 ან webm)
     * MediaExtractor-ითა და MediaMuxer-ით.
     */
    fun mux(videoFile: File, audioFile: File, outputFile: File): Boolean {
        // This returns false before any extractor or muxer is created, so nothing needs releasing
        // on this path.
        if (!videoFile.exists() || videoFile.length() <= 0 ||
            !audioFile.exists() || audioFile.length() <= 0
        ) {
            Log.e(TAG, "დროებითი ფაილები ცარიელია ან არ არსებობს")
            return false
        }

        val videoExtractor = MediaExtractor()
        val audioExtractor = MediaExtractor()
        var muxer: MediaMuxer? = null

        return try {
            videoExtractor.setDataSource(videoFile.absolutePath)
            audioExtractor.setDataSource(audioFile.absolutePath)

            // --- პოულობს ვიდეოს და აუდიოს track-ებს ---
            var videoTrackIndex = -1
            var videoFormat: MediaFormat? = null
            // Only the first track whose MIME starts with video/ is used, and later ones are
            // ignored; the audio loop below does the same with audio/.
            for (i in 0 until videoExtractor.trackCount) {
                val fmt = videoExtractor.getTrackFormat(i)
                val mime = fmt.getString(MediaFormat.KEY_MIME) ?: ""
                if (mime.startsWith("video/")) {
                    videoTrackIndex = i
                    videoFormat = fmt
                    break
                }
            }

            var audioTrackIndex = -1
            var audioFormat: MediaFormat? = null
            for (i in 0 until audioExtractor.trackCount) {
                val fmt = audioExtractor.getTrackFormat(i)
                val mime = fmt.getString(MediaFormat.KEY_MIME) ?: ""
                if (mime.startsWith("audio/")) {
                    audioTrackIndex = i
                    audioFormat = fmt
                    break
                }
            }

            if (videoTrackIndex == -1 || audioTrackIndex == -1 ||
                videoFormat == null || audioFormat == null
            ) {
                Log.e(TAG, "ნაკადი ვერ მოიძებნა")
                return false
            }

            videoExtractor.selectTrack(videoTrackIndex)
            audioExtractor.selectTrack(audioTrackIndex)

            if (outputFile.exists()) outputFile.delete()

            // --- MUXER ფორმატი ვიდეოს MIME-დან ---
            val videoMime = videoFormat.getString(MediaFormat.KEY_MIME) ?: ""
            // This is a case-insensitive substring test, so a type such as video/x-vnd.on2.vp9
            // gives WEBM, while video/avc falls through to MPEG_4.
            val isWebm = videoMime.contains("vp8", true) ||
                         videoMime.contains("vp9", true) ||
                         videoMime.contains("av01", true)
            val outputFormat = if (isWebm) {
                MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM
            } else {
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
            }

            muxer = MediaMuxer(outputFile.absolutePath, outputFormat)

            // Both tracks must be added before start, and writeSampleData uses these muxer
            // indices, not the extractor indices.
            val videoTrackMuxer = muxer.addTrack(videoFormat)
            val audioTrackMuxer = muxer.addTrack(audioFormat)
            muxer.start()

            // One 4 MiB direct buffer is shared by both tracks; it is cleared before each read,
            // and each read fills it from offset 0.
            val buffer: ByteBuffer = ByteBuffer.allocateDirect(4 * 1024 * 1024)
            val bufferInfo = MediaCodec.BufferInfo()

            var videoEos = false
            var audioEos = false
            var lastVideoPts = -1L
            var lastAudioPts = -1L

            while (!videoEos || !audioEos) {
                // A finished track reports Long.MAX_VALUE, so the comparison always picks the
                // other track.
                val videoTs = if (!videoEos) videoExtractor.sampleTime else Long.MAX_VALUE
                val audioTs = if (!audioEos) audioExtractor.sampleTime else Long.MAX_VALUE

                // MediaExtractor gives -1 when no sample is left, which marks that track as ended.
                if (videoTs < 0) { videoEos = true; }
                if (audioTs < 0) { audioEos = true; }
                if (videoEos && audioEos) break

                // ნიმუშებს წერს მონაცვლეობით, ყოველთვის უფრო ადრეული PTS-ით
                val writeVideo = !videoEos && (audioEos || videoTs <= audioTs)

                // On a tie the video sample goes first: videoTs 40000 and audioTs 40000 make
                // writeVideo true, and the audio sample is written on the next pass.
                if (writeVideo) {
                    buffer.clear()
                    val size = videoExtractor.readSampleData(buffer, 0)
                    // continue returns to the loop head, so the other track goes on being drained
                    // alone.
                    if (size < 0) { videoEos = true; continue }

                    var pts = videoExtractor.sampleTime
                    // A negative time is clamped to 0, and a time not above the previous one is
                    // moved 1000 µs past it, so a repeated 40000 becomes 41000. Audio keeps the
                    // same rule using its own lastAudioPts.
                    if (pts < 0) pts = 0
                    // PTS მკაცრად ზრდადი უნდა დარჩეს
                    if (pts <= lastVideoPts) pts = lastVideoPts + 1000

                    bufferInfo.offset = 0
                    bufferInfo.size = size
                    bufferInfo.presentationTimeUs = pts
                    bufferInfo.flags = videoExtractor.sampleFlags
                    lastVideoPts = pts
                    // A failed write ends in the outer catch, which deletes the output.
                    muxer.writeSampleData(videoTrackMuxer, buffer, bufferInfo)
                    videoExtractor.advance()
                } else if (!audioEos) {
                    buffer.clear()
                    val size = audioExtractor.readSampleData(buffer, 0)
                    if (size < 0) { audioEos = true; continue }

                    var pts = audioExtractor.sampleTime
                    if (pts < 0) pts = 0
                    if (pts <= lastAudioPts) pts = lastAudioPts + 1000

                    bufferInfo.offset = 0
                    bufferInfo.size = size
                    bufferInfo.presentationTimeUs = pts
                    bufferInfo.flags = audioExtractor.sampleFlags
                    lastAudioPts = pts
                    muxer.writeSampleData(audioTrackMuxer, buffer, bufferInfo)
                    audioExtractor.advance()
                }
            }

            // Errors from stop and release are ignored here, and the size check below decides the
            // result.
            try { muxer.stop() } catch (_: Exception) {}
            try { muxer.release() } catch (_: Exception) {}
            // Setting muxer to null keeps the finally block from releasing it a second time.
            muxer = null

            outputFile.exists() && outputFile.length() > 0

        } catch (e: Exception) {
            Log.e(TAG, "Mux შეცდომა", e)
            if (outputFile.exists()) outputFile.delete()
            false
        } finally {
            try { videoExtractor.release() } catch (_: Exception) {}
            try { audioExtractor.release() } catch (_: Exception) {}
            try { muxer?.release() } catch (_: Exception) {}
        }
    }
}
