// Stand-in for NewPipe Extractor (not served here), written only from how this app calls it.
// Every lookup goes through the Downloader handed to NewPipe.init, to the origin named by the
// system property cymero.innertube.origin, and parses the JSON that comes back.
package org.schabi.newpipe.extractor

import java.io.IOException
import org.json.JSONObject
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.stream.StreamInfoItem

object NewPipe {
    @Volatile
    private var downloader: Downloader? = null

    fun init(d: Downloader) {
        downloader = d
    }

    /**
     * Only YouTube, id 0, is known; another id throws IllegalArgumentException here, where the
     * library throws its checked ExtractionException.
     */
    fun getService(serviceId: Int): StreamingService =
        ServiceList.YouTube.takeIf { it.serviceId == serviceId } ?: throw IllegalArgumentException("no service $serviceId")

    /** GETs the path and query of [url] from the origin and parses the JSON answer. */
    internal fun fetchJson(url: String): JSONObject {
        val d = downloader ?: throw IllegalStateException("NewPipe.init was not called")
        val path = if (url.contains("://")) "/" + url.substringAfter("://").substringAfter('/', "") else url
        val origin = System.getProperty("cymero.innertube.origin", "https://www.youtube.com")
        val response = d.execute(Request("GET", origin + path, emptyMap(), null))
        if (response.code != 200) throw IOException("HTTP ${response.code} for $url")
        return JSONObject(response.body)
    }
}

internal fun <T> JSONObject.mapArray(key: String, f: (JSONObject) -> T): List<T> {
    val a = optJSONArray(key) ?: return emptyList()
    return (0 until a.length()).map { f(a.getJSONObject(it)) }
}

object ServiceList {
    val YouTube = StreamingService(0)
}

class StreamingService(val serviceId: Int) {
    fun getPlaylistExtractor(url: String) = PlaylistExtractor(url)
}

class PlaylistExtractor(private val url: String) {
    private var first: JSONObject? = null

    fun fetchPage() {
        first = NewPipe.fetchJson(url)
    }

    val initialPage: ItemsPage
        get() = ItemsPage.parse(first ?: throw IllegalStateException("fetchPage() was not called"))

    fun getPage(page: Page): ItemsPage = ItemsPage.parse(NewPipe.fetchJson(page.url))
}

/** Where the next page of a list is fetched from. */
class Page(val url: String)

class ItemsPage(val items: List<StreamInfoItem>, val nextPage: Page?) {
    companion object {
        fun parse(o: JSONObject) = ItemsPage(
            o.mapArray("items") { StreamInfoItem(it.getString("url"), it.getString("name"), it.getString("uploaderName"), it.mapArray("thumbnails") { t -> Image(t.getString("url")) }) },
            o.optString("next").takeIf { it.isNotBlank() }?.let { Page(it) },
        )
    }
}

class Image(val url: String)

/**
 * Just four formats and a suffix, where the library's MediaFormat has many more formats with ids,
 * names and MIME types.
 */
enum class MediaFormat(val suffix: String) { MPEG_4("mp4"), M4A("m4a"), WEBM("webm"), OPUS("opus") }
