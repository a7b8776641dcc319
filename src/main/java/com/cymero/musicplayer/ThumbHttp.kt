/*
 * Lets Glide fetch image URLs through OkHttp, with a DNS resolver that tries the system lookup
 * first and falls back to a hand-built UDP A-record query. Glide calls Factory.build to get a
 * Loader. The Loader wraps each GlideUrl in a Fetcher keyed by that URL. The Fetcher runs a
 * blocking request on the shared client and hands Glide the body stream. CymeRoDns keeps a
 * per-host address cache and a timestamp that pauses system lookups after one fails.
 */
package com.cymero.musicplayer

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * OkHttp-источник с устойчивым DNS для Glide.
 *
 * Системный DNS с тайм-аутом + fallback на прямой UDP-запрос к 8.8.8.8 + кэш,
 * OkHttp с повтором при сбое соединения и таймаутами.
 */
object ThumbHttp {
    /**
     * One client serves every fetcher, so its connection pool and the CymeRoDns cache are shared
     * across all thumbnail loads.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .dns(CymeRoDns)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Each build returns a new Loader over the same shared client, and teardown does nothing.
     */
    class Factory : ModelLoaderFactory<GlideUrl, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<GlideUrl, InputStream> =
            Loader(client)

        override fun teardown() = Unit
    }

    private class Loader(private val client: OkHttpClient) : ModelLoader<GlideUrl, InputStream> {
        /**
         * Accepts every GlideUrl, so this loader takes every model it is registered for.
         */
        override fun handles(model: GlideUrl): Boolean = true

        /**
         * The cache key is the GlideUrl alone, so width, height and options do not change which
         * cached entry is used.
         */
        override fun buildLoadData(
            model: GlideUrl,
            width: Int,
            height: Int,
            options: Options
        ): ModelLoader.LoadData<InputStream> =
            ModelLoader.LoadData(ObjectKey(model), Fetcher(client, model))
    }

    private class Fetcher(
        private val client: OkHttpClient,
        private val url: GlideUrl
    ) : DataFetcher<InputStream> {
        /**
         * Kept so that cancel can reach the in-flight call and cleanup can close the response
         * after Glide has read the stream.
         */
        private var call: Call? = null
        private var response: Response? = null

        /**
         * Runs the request synchronously on the calling thread, and Glide receives either the open
         * body stream or a failure.
         */
        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            val request = Request.Builder()
                .url(url.toStringUrl())
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36")
                .build()
            call = client.newCall(request)
            try {
                val resp = call!!.execute()
                response = resp
                val body = resp.body
                // A non-2xx status or a missing body becomes an HttpException with the status
                // message and code, so a 404 reply fails with code 404.
                if (!resp.isSuccessful || body == null) {
                    callback.onLoadFailed(HttpException(resp.message, resp.code))
                } else {
                    // The stream stays open until cleanup closes the response, so the response
                    // must not be closed here.
                    callback.onDataReady(body.byteStream())
                }
            } catch (e: Exception) {
                // When the error comes from cancel, no callback is made; any other error, such as
                // a timeout or an UnknownHostException from CymeRoDns, is reported.
                if (call?.isCanceled() != true) callback.onLoadFailed(e)
            }
        }

        override fun cleanup() {
            // Closing the response also releases the body stream handed to Glide, and errors while
            // closing are ignored.
            try { response?.close() } catch (_: Exception) {}
            response = null
        }

        override fun cancel() {
            call?.cancel()
        }

        override fun getDataClass(): Class<InputStream> = InputStream::class.java

        override fun getDataSource(): DataSource = DataSource.REMOTE
    }

    /** DNS с устойчивостью: системный с коротким тайм-аутом → fallback на прямой UDP-запрос + кэш. */
    object CymeRoDns : Dns {
        /**
         * Only non-empty results are stored, and nothing here removes an entry, so a host keeps
         * its first resolved addresses.
         */
        private val cache = ConcurrentHashMap<String, List<InetAddress>>()

        /** После неудачи системного DNS — не звать его 2 минуты. */
        @Volatile private var skipSystemUntil = 0L

        /**
         * Tries the cache, then the system DNS unless it is paused, then the direct UDP query; if
         * both lookups give nothing, UnknownHostException is thrown.
         */
        override fun lookup(hostname: String): List<InetAddress> {
            cache[hostname]?.takeIf { it.isNotEmpty() }?.let { return it }

            // While the pause is active, lookups go straight to the UDP query without waiting on
            // the system resolver.
            if (System.currentTimeMillis() >= skipSystemUntil) {
                val sys = systemLookup(hostname)
                if (!sys.isNullOrEmpty()) {
                    cache[hostname] = sys
                    return sys
                }
                // A failure at 1,000,000 ms pauses system lookups until 1,120,000 ms.
                skipSystemUntil = System.currentTimeMillis() + 120_000 // 2 мин
            }
            // Fallback: прямой UDP-запрос, если системный не ответил/не дал результата.
            val direct = queryA(hostname)
            if (direct.isNotEmpty()) {
                cache[hostname] = direct
                return direct
            }
            throw UnknownHostException(hostname)
        }

        /**
         * Runs Dns.SYSTEM on a new single-thread executor and waits at most 800 ms. A timeout or
         * other exception gives null, and an unknown host gives an empty list; lookup treats both
         * as failure.
         */
        private fun systemLookup(hostname: String): List<InetAddress>? {
            // shutdownNow in the finally block stops the executor after every call, whether or not
            // the lookup has finished.
            val exec = Executors.newSingleThreadExecutor()
            return try {
                exec.submit(Callable {
                    try { Dns.SYSTEM.lookup(hostname) } catch (_: UnknownHostException) { emptyList() }
                }).get(800, TimeUnit.MILLISECONDS)
            } catch (_: Exception) { null }
            finally { exec.shutdownNow() }
        }

        private fun queryA(host: String): List<InetAddress> {
            // The transaction id is the low 16 bits of nanoTime, so 0x123456ABCD gives 0xABCD,
            // written big-endian into bytes 0 and 1.
            val id = (System.nanoTime() and 0xFFFF).toInt()
            val q = encode(host)
            // The packet is a 12-byte header, then the encoded name, then 4 bytes for QTYPE and
            // QCLASS; bytes left unset stay zero.
            val packet = ByteArray(12 + q.size + 4).also {
                it[0] = (id shr 8).toByte(); it[1] = (id and 0xFF).toByte()
                // Byte 2 = 0x01 sets the recursion-desired flag, and byte 5 = 0x01 sets the
                // question count to one.
                it[2] = 0x01; it[5] = 0x01
                q.copyInto(it, 12)
                it[12 + q.size + 1] = 0x01 // QTYPE = A
                it[12 + q.size + 3] = 0x01 // QCLASS = IN
            }
            // If no socket can be opened, the query gives an empty list and lookup then throws.
            val socket = try { DatagramSocket() } catch (_: Exception) { return emptyList() }
            return try {
                socket.soTimeout = 2500
                val server = InetAddress.getByName(System.getProperty("cymero.dns.server", "8.8.8.8"))
                socket.send(DatagramPacket(packet, packet.size, server, 53))
                // A reply longer than these 512 bytes is cut to what fits.
                val buf = ByteArray(512)
                val pkt = DatagramPacket(buf, buf.size)
                // Blocks for at most 2500 ms because of soTimeout; a timeout throws and ends in an
                // empty list.
                socket.receive(pkt)
                // A reply that does not carry this query's transaction id is not trusted.
                if (pkt.length < 2 || (((buf[0].toInt() and 0xFF) shl 8) or (buf[1].toInt() and 0xFF)) != id) return emptyList()
                // Parsing covers only the received length, not the whole buffer.
                parseA(buf, pkt.length)
            } catch (_: Exception) {
                emptyList()
            } finally {
                socket.close()
            }
        }

        /**
         * Builds the name as length-prefixed labels ending in a zero byte, so "a.bc" becomes
         * 1,'a',2,'b','c',0.
         */
        private fun encode(host: String): ByteArray {
            val out = ArrayList<Byte>()
            for (label in host.split('.')) {
                out.add(label.length.toByte())
                for (ch in label) out.add(ch.code.toByte())
            }
            out.add(0)
            return out.toByteArray()
        }

        private fun parseA(buf: ByteArray, length: Int): List<InetAddress> {
            // A reply shorter than the 12-byte header gives no answers.
            if (length < 12) return emptyList()
            // ANCOUNT comes from header bytes 6 and 7, so 0x00,0x02 means two answer records to
            // walk.
            val anCount = ((buf[6].toInt() and 0xFF) shl 8) or (buf[7].toInt() and 0xFF)
            // Пропускаем единственный вопрос: имя + QTYPE + QCLASS.
            var idx = skipName(buf, 12) + 4
            val result = ArrayList<InetAddress>()
            // Each record is a name, then TYPE(2), CLASS(2), TTL(4) and RDLENGTH(2), then RDLENGTH
            // data bytes. The loop stops early when a record would run past the received length.
            for (i in 0 until anCount) {
                if (idx >= length) break
                idx = skipName(buf, idx)
                if (idx + 10 > length) break
                val type = ((buf[idx].toInt() and 0xFF) shl 8) or (buf[idx + 1].toInt() and 0xFF)
                // RDLENGTH sits 8 bytes after the name, following TYPE, CLASS and TTL.
                val dataLen = ((buf[idx + 8].toInt() and 0xFF) shl 8) or (buf[idx + 9].toInt() and 0xFF)
                idx += 10
                // Only type 1 records with 4-byte data are kept; other records are passed over by
                // advancing dataLen bytes.
                if (type == 1 && dataLen == 4 && idx + 4 <= length) {
                    result.add(InetAddress.getByAddress(byteArrayOf(buf[idx], buf[idx + 1], buf[idx + 2], buf[idx + 3])))
                }
                idx += dataLen
            }
            return result
        }

        /**
         * Returns the index just after a name. A full name ends past its zero byte, and a pointer,
         * marked by the top two length bits, ends after 2 bytes, so 0xC0,0x0C spans two bytes.
         */
        private fun skipName(buf: ByteArray, start: Int): Int {
            var i = start
            while (i < buf.size) {
                val len = buf[i].toInt() and 0xFF
                if (len == 0) return i + 1
                if ((len and 0xC0) == 0xC0) return i + 2
                i += len + 1
            }
            // Reached only when the name runs off the buffer end, so callers then see an index at
            // or past the length.
            return i
        }
    }
}
