// Stand-in for NewPipe Extractor (not served here), written only from how this app calls it:
// the HTTP hook that utils/DownloaderImpl implements.
package org.schabi.newpipe.extractor.downloader

import java.io.IOException

/**
 * The library's Downloader also has get, head and post helpers built on execute; here there is
 * only execute.
 */
abstract class Downloader {
    @Throws(IOException::class)
    abstract fun execute(request: Request): Response
}

class Request(
    private val method: String,
    private val address: String,
    private val headerMap: Map<String, List<String>>,
    private val data: ByteArray?,
) {
    fun httpMethod() = method
    fun url() = address
    fun headers() = headerMap
    fun dataToSend() = data
}

class Response(val code: Int, val message: String, val headers: Map<String, List<String>>, val body: String, val latestUrl: String)
