// Stand-in for NewPipe Extractor (not served here), written only from how this app calls it:
// stream lookups by watch URL, through NewPipe.fetchJson and the app's Downloader.
package org.schabi.newpipe.extractor.stream

import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.mapArray

class StreamInfo(val videoStreams: List<VideoStream>, val audioStreams: List<AudioStream>) {
    companion object {
        /**
         * The service argument is unused and only the two stream lists come back; the library's
         * StreamInfo also carries name, uploader, duration and more.
         */
        fun getInfo(service: StreamingService, url: String): StreamInfo {
            val o = NewPipe.fetchJson(url)
            return StreamInfo(
                o.mapArray("videoStreams") {
                    VideoStream(it.getString("url"), it.getInt("height"), it.getString("resolution"), it.getBoolean("videoOnly"), format(it.optString("format")))
                },
                o.mapArray("audioStreams") {
                    AudioStream(it.getString("url"), it.getInt("bitrate"), format(it.optString("format")), it.optString("codec"))
                },
            )
        }

        private fun format(name: String) = MediaFormat.values().firstOrNull { it.name == name }
    }
}

class StreamInfoItem(val url: String, val name: String, val uploaderName: String, val thumbnails: List<Image>)

class VideoStream(val content: String, val height: Int, val resolution: String, val isVideoOnly: Boolean, val format: MediaFormat?)

class AudioStream(val content: String, val averageBitrate: Int, val format: MediaFormat?, val codec: String?)
