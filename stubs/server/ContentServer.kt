// Stand-in for the remote servers this app reaches (InnerTube search, the lookups of the NewPipe
// Extractor stand-in, media, thumbnails, remote config, analytics), written from the app's own
// requests. It answers on 127.0.0.1 from the catalogue stubs/server/catalog.json; video is the
// 128x72 H.264 frame beside it (frame.h264, SPS, PPS and one IDR), once a second.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

object ContentServer {
    private const val PAGE = 10
    private const val LIST_PAGE = 5
    private const val RATE = 8000
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private var tracks = emptyList<JSONObject>()
    private var playlists = emptyList<JSONObject>()
    private var config = JSONObject()
    /** SPS, PPS and IDR of stubs/server/frame.h264, split at their start codes. */
    private val frame by lazy {
        String(File("stubs/server/frame.h264").readBytes(), Charsets.ISO_8859_1).split("\u0000\u0000\u0001").drop(1)
            .map { it.trimEnd('\u0000').toByteArray(Charsets.ISO_8859_1) }
    }

    /** Bodies of the analytics pings received, in order. */
    val pings = CopyOnWriteArrayList<JSONObject>()

    /** "METHOD path?query" of every request received, in order. */
    val requests = CopyOnWriteArrayList<String>()

    var baseUrl = ""
        private set

    /** Starts on 127.0.0.1 (0 = a free port) with the catalogue file of cymero.catalog; returns the base URL. */
    fun start(port: Int = 0): String {
        stop()
        val catalog = JSONObject(File(System.getProperty("cymero.catalog", "stubs/server/catalog.json")).readText())
        tracks = catalog.getJSONArray("tracks").objects()
        playlists = catalog.getJSONArray("playlists").objects()
        config = catalog.getJSONObject("config")
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                send(ex, 500, "text/plain", e.toString().toByteArray())
            } finally {
                ex.close()
            }
        }
        pool = Executors.newCachedThreadPool().also { s.executor = it }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}"
        return baseUrl
    }

    /** Points the app's settings (system properties) at this server. */
    fun configureApp() {
        System.setProperty("cymero.innertube.origin", baseUrl)
        System.setProperty("cymero.config.url", "$baseUrl/config.json")
        System.setProperty("cymero.analytics.url", "$baseUrl/analytics")
        System.setProperty("cymero.thumb.origin", baseUrl)
        System.setProperty("cymero.dns.server", "127.0.0.1")
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    @JvmStatic
    fun main(args: Array<String>) {
        println(start(args.firstOrNull()?.toInt() ?: 0))
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        requests.add("${ex.requestMethod} ${ex.requestURI}")
        val track = tracks.firstOrNull { it.getString("id") == (query["v"] ?: path.substringAfter("/media/").substringBefore('.')) }
        val list = playlists.firstOrNull { it.getString("id") == query["list"] }
        when {
            path == "/youtubei/v1/search" -> json(ex, search(JSONObject(body)))
            path == "/watch" && track != null -> json(ex, streams(track))
            path == "/playlist" && list != null -> json(ex, playlistPage(list, query["page"]?.toInt() ?: 0))
            path.startsWith("/media/") && path.endsWith(".mp4") && track != null -> ranged(ex, "video/mp4", mp4(track, query["sound"] == "1"))
            path.startsWith("/media/") && track != null -> ranged(ex, "audio/wav", wav(track))
            // Any /vi/ path gets a flat PNG coloured from its id, even an id absent from the
            // catalogue, where YouTube's thumbnail host serves JPEG pictures.
            path.startsWith("/vi/") -> send(ex, 200, "image/png", png(path.split('/')[2]))
            path == "/config.json" -> json(ex, config)
            path == "/analytics" && ex.requestMethod == "POST" -> {
                pings.add(JSONObject(body))
                json(ex, obj("ok" to true))
            }
            else -> send(ex, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun words(s: String) = s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.toSet()

    private fun text(o: JSONObject) = words("${o.getString("title")} ${o.getString("channel")} ${o.optString("words")}")

    /** Catalogue entries ranked by how many of the query's words they hold, a page at a time. */
    private fun search(req: JSONObject): JSONObject {
        val token = req.optString("continuation")
        val (from, q) = if (token.isBlank()) 0 to req.optString("query")
        else String(Base64.getUrlDecoder().decode(token)).split('\n', limit = 2).let { it[0].toInt() to it[1] }
        val wanted = words(q)
        val hits = (tracks + playlists).map { it to text(it).count { w -> w in wanted } }
            .filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }
        val contents = JSONArray()
        hits.drop(from).take(PAGE).forEach { contents.put(if (it.has("tracks")) playlistLockup(it) else videoRenderer(it)) }
        if (from + PAGE < hits.size) {
            val next = Base64.getUrlEncoder().encodeToString("${from + PAGE}\n$q".toByteArray())
            contents.put(obj("continuationItemRenderer" to obj("continuationEndpoint" to obj("continuationCommand" to obj("token" to next)))))
        }
        return obj("contents" to contents)
    }

    private fun runs(text: String) = obj("runs" to arr(obj("text" to text)))

    private fun videoRenderer(t: JSONObject) = obj(
        "videoRenderer" to obj(
            "videoId" to t.getString("id"),
            "title" to runs(t.getString("title")),
            "ownerText" to runs(t.getString("channel")),
            "lengthText" to obj("simpleText" to clock(t.getInt("duration"))),
            "thumbnail" to obj("thumbnails" to arr(obj("url" to thumb(t.getString("id"))))),
        ),
    )

    private fun playlistLockup(p: JSONObject) = obj(
        "lockupViewModel" to obj(
            "contentType" to "LOCKUP_CONTENT_TYPE_PLAYLIST",
            "contentId" to p.getString("id"),
            "metadata" to obj(
                "lockupMetadataViewModel" to obj(
                    "title" to obj("content" to p.getString("title")),
                    "metadata" to obj("contentMetadataViewModel" to obj("metadataRows" to arr(obj("metadataParts" to arr(obj("text" to obj("content" to p.getString("channel")))))))),
                ),
            ),
            "contentImage" to obj(
                "collectionThumbnailViewModel" to obj(
                    "primaryThumbnail" to obj(
                        "thumbnailViewModel" to obj(
                            "image" to obj("sources" to arr(obj("url" to thumb(p.getJSONArray("tracks").getString(0))))),
                            "overlays" to arr(obj("thumbnailOverlayBadgeViewModel" to obj("thumbnailBadges" to arr(obj("thumbnailBadgeViewModel" to obj("text" to "${p.getJSONArray("tracks").length()} videos")))))),
                        ),
                    ),
                ),
            ),
        ),
    )

    private fun streams(t: JSONObject): JSONObject {
        val id = t.getString("id")
        // As on the real service: the higher resolution is video only, 360p carries its own sound.
        val video = listOf(720, 360).map {
            val url = "$baseUrl/media/$id.mp4?h=$it" + if (it == 360) "&sound=1" else ""
            obj("url" to url, "height" to it, "resolution" to "${it}p", "videoOnly" to (it != 360), "format" to "MPEG_4")
        }
        // The audio entry claims M4A, mp4a and 128 kbit/s, but its URL serves the uncompressed PCM
        // from wav(), whose rate is 8000 × 16 bits = 128 kbit/s; a real M4A stream carries AAC.
        val audio = obj("url" to "$baseUrl/media/$id.wav", "bitrate" to 128, "format" to "M4A", "codec" to "mp4a")
        return obj("title" to t.getString("title"), "videoStreams" to JSONArray(video), "audioStreams" to arr(audio))
    }

    private fun playlistPage(p: JSONObject, page: Int): JSONObject {
        val ids = p.getJSONArray("tracks").let { a -> (0 until a.length()).map { a.getString(it) } }
        val items = ids.drop(page * LIST_PAGE).take(LIST_PAGE).mapNotNull { id -> tracks.firstOrNull { it.getString("id") == id } }.map {
            obj(
                "url" to "https://www.youtube.com/watch?v=${it.getString("id")}",
                "name" to it.getString("title"),
                "uploaderName" to it.getString("channel"),
                "thumbnails" to arr(obj("url" to thumb(it.getString("id")))),
            )
        }
        val more = (page + 1) * LIST_PAGE < ids.size
        return obj("name" to p.getString("title"), "items" to JSONArray(items), "next" to if (more) "/playlist?list=${p.getString("id")}&page=${page + 1}" else "")
    }

    private fun thumb(id: String) = "$baseUrl/vi/$id/0.png"

    private fun clock(sec: Int) = if (sec >= 3600) "%d:%02d:%02d".format(sec / 3600, sec / 60 % 60, sec % 60) else "%d:%02d".format(sec / 60, sec % 60)

    /** Up to six seconds of a sine tone, its pitch taken from the track id; 16-bit mono PCM. */
    private fun wav(t: JSONObject): ByteArray {
        // Media stops at six seconds whatever the catalogue's duration, while search results still
        // show the full length through clock(); real media runs as long as it says.
        val n = RATE * minOf(t.getInt("duration"), 6)
        val hz = 220.0 * 2.0.pow((t.getString("id").hashCode() and 15) / 12.0)
        val b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + 2 * n).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(RATE).putInt(2 * RATE).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(2 * n)
        for (i in 0 until n) b.putShort((8000 * sin(2 * PI * hz * i / RATE)).toInt().toShort())
        return b.array()
    }

    /** An MP4 as long as the track's WAV: the frame once a second and, with [sound], the WAV's PCM ('sowt'), interleaved a second at a time. */
    private fun mp4(t: JSONObject, sound: Boolean): ByteArray {
        val (sps, pps, idr) = frame
        val sample = ints(idr.size) + idr
        val pcm = wav(t).let { it.copyOfRange(44, it.size) }
        val seconds = pcm.size / (2 * RATE)
        val chunk = sample.size + if (sound) 2 * RATE else 0
        val avc1 = box("avc1", ByteArray(6), shorts(1, 0, 0), ints(0, 0, 0), shorts(128, 72), ints(0x480000, 0x480000, 0), shorts(1),
            ByteArray(32), shorts(0x18, -1), box("avcC", byteArrayOf(1, sps[1], sps[2], sps[3], -1, -31), shorts(sps.size), sps, byteArrayOf(1), shorts(pps.size), pps))
        val sowt = box("sowt", ByteArray(6), shorts(1, 0, 0), ints(0), shorts(1, 16, 0, 0), ints(RATE shl 16))
        fun moov(base: Int) = box("moov", box("mvhd", ints(0, 0, 0, 1000, seconds * 1000, 0x10000), shorts(0x100, 0), ints(0, 0), matrix, ByteArray(24), ints(3)),
            trak(1, "vide", 1000, seconds, 1000, sample.size, 1, avc1, IntArray(seconds) { base + it * chunk }),
            if (sound) trak(2, "soun", RATE, seconds * RATE, 1, 2, RATE, sowt, IntArray(seconds) { base + it * chunk + sample.size }) else ByteArray(0))
        val ftyp = box("ftyp", "isom", ints(512), "isomavc1mp41")
        val mdat = box("mdat", *Array(seconds) { sample + if (sound) pcm.copyOfRange(it * 2 * RATE, (it + 1) * 2 * RATE) else ByteArray(0) })
        return ftyp + moov(ftyp.size + moov(0).size + 8) + mdat
    }

    /** A track of [count] samples of [size] bytes, [delta] units of [scale] apart, [perChunk] to each chunk at [offsets]. */
    private fun trak(id: Int, handler: String, scale: Int, count: Int, delta: Int, size: Int, perChunk: Int, entry: ByteArray, offsets: IntArray): ByteArray {
        val ms = count * delta * 1000L / scale
        val video = handler == "vide"
        return box("trak", box("tkhd", ints(3, 0, 0, id, 0, ms.toInt(), 0, 0), shorts(0, 0, if (video) 0 else 0x100, 0), matrix, if (video) ints(128 shl 16, 72 shl 16) else ints(0, 0)),
            box("mdia", box("mdhd", ints(0, 0, 0, scale, count * delta), shorts(0x55c4, 0)), box("hdlr", ints(0, 0), handler, ints(0, 0, 0), ByteArray(1)),
                box("minf", if (video) box("vmhd", ints(1), shorts(0, 0, 0, 0)) else box("smhd", ints(0, 0)),
                    box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))),
                    box("stbl", box("stsd", ints(0, 1), entry), box("stts", ints(0, 1, count, delta)), box("stsc", ints(0, 1, 1, perChunk, 1)),
                        box("stsz", ints(0, size, count)), box("stco", ints(0, offsets.size, *offsets))))))
    }

    private val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)

    private fun ints(vararg v: Int) = ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()

    private fun shorts(vararg v: Int) = ByteBuffer.allocate(2 * v.size).apply { v.forEach { putShort(it.toShort()) } }.array()

    /** An MP4 box: its size, its type, then the parts (bytes, or text as ASCII). */
    private fun box(type: String, vararg parts: Any): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply { parts.forEach { if (it is ByteArray) write(it) else writeBytes(it.toString()) } }
        return ints(8 + out.size()) + type.toByteArray() + out.toByteArray()
    }

    /** A 64x64 PNG of one colour taken from the key. */
    private fun png(key: String): ByteArray {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        img.setRGB(0, 0, 64, 64, IntArray(64 * 64) { key.hashCode() or 0x404040 }, 0, 64)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun ranged(ex: HttpExchange, type: String, data: ByteArray) {
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        // Only the first range in the header is served, always as a single 206 body, whereas RFC
        // 7233 lets a server answer several ranges as multipart/byteranges; with no Range header
        // the whole body goes out as 200.
        val m = Regex("bytes=(\\d*)-(\\d*)").find(ex.requestHeaders.getFirst("Range") ?: "") ?: return send(ex, 200, type, data)
        val from = m.groupValues[1].toIntOrNull() ?: (data.size - (m.groupValues[2].toIntOrNull() ?: data.size)).coerceAtLeast(0)
        val to = (if (m.groupValues[1].isEmpty()) null else m.groupValues[2].toIntOrNull())?.coerceAtMost(data.size - 1) ?: (data.size - 1)
        if (from > to) {
            ex.responseHeaders.add("Content-Range", "bytes */${data.size}")
            return send(ex, 416, type, ByteArray(0))
        }
        ex.responseHeaders.add("Content-Range", "bytes $from-$to/${data.size}")
        send(ex, 206, type, data.copyOfRange(from, to + 1))
    }

    private fun json(ex: HttpExchange, o: JSONObject) = send(ex, 200, "application/json", o.toString().toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, data: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (data.isEmpty() || ex.requestMethod == "HEAD") -1 else data.size.toLong())
        if (data.isNotEmpty() && ex.requestMethod != "HEAD") ex.responseBody.write(data)
    }

    private fun obj(vararg kv: Pair<String, Any>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }

    private fun arr(vararg v: Any) = JSONArray().apply { v.forEach { put(it) } }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
}
