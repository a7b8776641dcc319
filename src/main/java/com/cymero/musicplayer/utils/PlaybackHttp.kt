/*
 * Builds one OkHttp client shared by all stream playback and wraps it in a Media3 data source
 * factory that sends a fixed desktop browser user agent.
 */
package com.cymero.musicplayer.utils

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import com.cymero.musicplayer.ThumbHttp
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

/** Shared OkHttp client for stream playback. */
object PlaybackHttp {
    const val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

    /**
     * Every request resolves through ThumbHttp.CymeRoDns and passes the header interceptor, and
     * redirects are followed across HTTP and HTTPS.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .dns(ThumbHttp.CymeRoDns)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .addInterceptor { chain ->
            val req = chain.request().newBuilder().apply {
                // Headers are added only when missing, so callers that set their own keep them.
                if (chain.request().header("Referer") == null) {
                    header("Referer", "https://www.youtube.com/")
                }
                if (chain.request().header("Accept-Encoding") == null) {
                    // With identity set, OkHttp adds no gzip handling of its own and the body
                    // arrives as sent.
                    header("Accept-Encoding", "identity")
                }
            }.build()
            chain.proceed(req)
        }
        .dispatcher(
            Dispatcher().apply {
                // Asynchronous calls above 24 overall or 12 per host wait in the dispatcher queue.
                maxRequests = 24
                maxRequestsPerHost = 12
            },
        )
        .connectionPool(
            ConnectionPool(
                maxIdleConnections = 16,
                keepAliveDuration = 5,
                timeUnit = TimeUnit.MINUTES,
            ),
        )
        .build()

    /**
     * Each call returns a new factory, but all share the one client and its connection pool.
     */
    fun dataSourceFactory(): DataSource.Factory =
        OkHttpDataSource.Factory(client).setUserAgent(USER_AGENT)
}
