/*
 * Supplies the Piped API service over one shared OkHttp client with 15-second connect and read
 * timeouts and the fallback interceptor. Replies are decoded through a lenient Gson instance.
 */
package com.cymero.musicplayer.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object PipedNetwork {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .addInterceptor(PipedFallbackInterceptor()) // ასე ვაკბენთ ფოლბექ ლოგიკას
        .build()

    private val gson: Gson = GsonBuilder()
        .setLenient()
        .create()

    /**
     * Builds a new Retrofit on each call from the provider's current URL, so earlier services keep
     * their old base.
     */
    fun getApi(): PipedApiService {
        // ვიყენებთ დინამიურ ბაზის მისამართს (base_url-ი)
        return Retrofit.Builder()
            .baseUrl(PipedInstanceProvider.getCurrentUrl())
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(PipedApiService::class.java)
    }
}
