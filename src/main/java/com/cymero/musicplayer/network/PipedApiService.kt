/*
 * Retrofit interface with three suspend GET calls: trending items for a region (GB by default), a
 * search filtered to videos by default, and stream details for one video id.
 */
package com.cymero.musicplayer.network

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface PipedApiService {
    @GET("trending")
    suspend fun getTrending(
        @Query("region") region: String = "GB"
    ): List<PipedItem>

    @GET("search")
    suspend fun search(
        @Query("q") query: String,
        @Query("filter") filter: String = "videos"
    ): PipedSearchResponse

    @GET("streams/{videoId}")
    suspend fun getStreamDetails(@Path("videoId") videoId: String): PipedStreamResponse
}
