package com.cymero.musicplayer.network

import android.util.Log
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Retries on the next instance when a call fails or returns HTML. It tries at most three times,
 * then makes one last unchecked attempt.
 */
class PipedFallbackInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        var response: Response? = null
        var retryCount = 0
        val maxRetries = 3

        // After three tries the loop ends and a final proceed follows, so up to four requests go
        // out.
        while (retryCount < maxRetries) {
            try {
                response = chain.proceed(request)

                // ვამოწმებთ, დააბრუნა თუ არა სერვერმა validJSON (რომელიც არ იწყება <-ით)
                val bodyString = response.peekBody(1024).string()
                // Only the first 1024 bytes are checked. Peeking leaves the body unread for the
                // caller.
                if (response.isSuccessful && !bodyString.startsWith("<") && !bodyString.contains("Bad Gateway")) {
                    return response
                }

                // თუ პასუხი წარუმატებელია ან HTML არის, ვხურავთ და ვირბენთ შემდეგ ინსტანციაზე
                Log.e("PipedError", "არასწორი პასუხი სერვერიდან: ${response.code}")
                // Closed before the next proceed so its connection is released.
                response.close()

            } catch (e: IOException) {
                Log.e("PipedError", "ქსელის შეცდომა: ${e.localizedMessage}")
            }

            // თუ წარუმატებელია თუ წარმატებული, ვთვლით რომ რეტრაი შესრულდა
            retryCount++
            val nextBaseUrlStr = PipedInstanceProvider.switchToNextInstance()
            // A base URL that fails to parse stops retrying early.
            val nextBaseUrl = nextBaseUrlStr.toHttpUrlOrNull() ?: break

            // ვაწვევთ მოთხოვნის მისამართს ახალ სუბდომენზე/ინსტანციაზე
            val newUrl = request.url.newBuilder()
                .scheme(nextBaseUrl.scheme)
                .host(nextBaseUrl.host)
                .port(nextBaseUrl.port)
                .build()

            // Path and query are kept; only scheme, host and port change.
            request = request.newBuilder().url(newUrl).build()
        }

        // უკანასკნელი მცდელობა ბოლო მისაწვდომ მისამართზე
        return chain.proceed(request)
    }
}
