/*
 * Retrofit service for the Invidious search API and the video item it returns. An item becomes a
 * Track whose stream is the instance's latest_version proxy for the m4a audio (itag 140).
 */
package com.valbelor.player.data.api

import com.valbelor.player.data.model.Track
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface InvidiousApiService {

    /**
     * Búsqueda de videos en Invidious.
     *
     * @param sortBy "relevance", "rating", "date" o "views"
     * @param date "hour", "today", "week", "month" o "year"
     */
    @GET("api/v1/search")
    suspend fun search(
        @Query("q") query: String,
        @Query("type") type: String = "video",
        @Query("sort") sortBy: String? = null,
        @Query("date") date: String? = null,
        @Query("page") page: Int = 1,
    ): Response<List<InvidiousVideoDto>>
}

/** One search result; fields missing from the JSON stay null. */
data class InvidiousVideoDto(
    val videoId: String?,
    val title: String?,
    val author: String?,
    val lengthSeconds: Int?
) {
    fun toTrack(genreLabel: String = "Música"): Track = Track(
        id = videoId.orEmpty(),
        title = title.orEmpty(),
        artist = author.orEmpty(),
        genre = genreLabel,
        durationSeconds = lengthSeconds ?: 0,
        artworkUrl = "https://img.youtube.com/vi/$videoId/hqdefault.jpg",
        streamUrl = "${RetrofitClient.INVIDIOUS_BASE_URL}latest_version?id=$videoId&itag=140&local=true"
    )
}
