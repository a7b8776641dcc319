/*
 * Adapts NewPipe Extractor's Downloader to OkHttp. getInstance lazily builds one shared
 * DownloaderImpl around PlaybackHttp.client. execute turns each extractor Request into an OkHttp
 * call and runs it synchronously on the calling thread. It then packs the status code, message,
 * headers, full body text and final URL into an extractor Response.
 */
package com.cymero.musicplayer.utils

import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response

/**
 * NewPipe Extractor-ის HTTP მოთხოვნების შემსრულებელი.
 * ინტეგრირებულია PlaybackHttp.client-თან.
 */
class DownloaderImpl private constructor(val client: OkHttpClient) : Downloader() {

    companion object {
        const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"

        /**
         * Volatile plus the double check inside synchronized lets later callers skip the lock
         * while still seeing a fully built instance.
         */
        @Volatile
        private var instance: DownloaderImpl? = null

        fun getInstance(context: android.content.Context? = null): DownloaderImpl {
            return instance ?: synchronized(this) {
                instance ?: DownloaderImpl(PlaybackHttp.client).also { instance = it }
            }
        }
    }

    @Throws(IOException::class)
    override fun execute(request: Request): Response {
        val httpMethod = request.httpMethod()
        val url = request.url()
        val headers = request.headers()
        val dataToSend = request.dataToSend()

        // When the extractor sends no data, the body stays null, which OkHttp requires for GET.
        // The body is sent with no content type.
        val requestBody: RequestBody? = dataToSend?.let {
            RequestBody.create(null, it)
        }

        val requestBuilder = okhttp3.Request.Builder()
            .url(url)
            .method(httpMethod, requestBody)
            // ვყენებთ უნივერსალურ User-Agent-ს
            .header("User-Agent", USER_AGENT)

        // The User-Agent is set first with header(). A User-Agent in the request replaces it; other
        // headers are appended with addHeader.
        for ((key, valueList) in headers) {
            if (key.equals("User-Agent", ignoreCase = true)) requestBuilder.removeHeader(key)
            for (value in valueList) {
                requestBuilder.addHeader(key, value)
            }
        }

        // A network failure throws IOException, but HTTP error statuses such as 404 come back as a
        // normal Response.
        val okHttpResponse = client.newCall(requestBuilder.build()).execute()

        // string() reads the whole body into memory and closes it. A missing body becomes an empty
        // string.
        val returnedBody: String = okHttpResponse.body?.string() ?: ""
        val returnedHeaders: Map<String, List<String>> = okHttpResponse.headers.toMultimap()

        // The URL comes from the last request OkHttp made, so after a redirect it differs from the
        // requested url.
        return Response(
            okHttpResponse.code,
            okHttpResponse.message,
            returnedHeaders,
            returnedBody,
            okHttpResponse.request.url.toString()
        )
    }
}
