package com.valbelor.player.data.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Retrofit service for the Audius music API.
 */
interface AudiusApiService {

    /**
     * Trending tracks from Audius.
     *
     * @param limit max tracks to return (default 25)
     * @param appName identifies this app to Audius
     */
    @GET("v1/tracks/trending")
    suspend fun getTrendingTracks(
        @Query("genre") genre: String? = null,
        @Query("limit") limit: Int = 25,
        @Query("app_name") appName: String = "TitoMusic",
    ): Response<AudiusResponse<AudiusTrackDto>>

    /**
     * Search Audius tracks by query string.
     *
     * @param query search term (title, artist, etc.)
     * @param limit max results
     */
    @GET("v1/tracks/search")
    suspend fun searchTracks(
        @Query("query") query: String,
        @Query("limit") limit: Int = 30,
        @Query("app_name") appName: String = "TitoMusic",
    ): Response<AudiusResponse<AudiusTrackDto>>
}
