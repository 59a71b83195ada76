/*
 * Retrofit service for Deezer's public track search, its response and the track item. A Deezer
 * track plays its 30-second preview.
 */
package com.valbelor.player.data.api

import com.google.gson.annotations.SerializedName
import com.valbelor.player.data.model.Track
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface DeezerApiService {

    /** Busca canciones en Deezer por texto libre. */
    @GET("search")
    suspend fun search(
        @Query("q") query: String,
        @Query("limit") limit: Int = 25,
    ): Response<DeezerSearchResponse>
}

data class DeezerSearchResponse(
    @SerializedName("data") val data: List<DeezerTrackDto>?
)

data class DeezerArtistDto(@SerializedName("name") val name: String?)

data class DeezerAlbumDto(
    @SerializedName("title") val title: String?,
    @SerializedName("cover_medium") val coverMedium: String?,
    @SerializedName("cover_xl") val coverXl: String?
)

data class DeezerTrackDto(
    @SerializedName("id") val id: Long,
    @SerializedName("title") val title: String?,
    @SerializedName("duration") val duration: Int?,
    @SerializedName("preview") val preview: String?,
    @SerializedName("artist") val artist: DeezerArtistDto?,
    @SerializedName("album") val album: DeezerAlbumDto?
) {
    /** The "deezer_" prefix keeps these ids apart from 11-character YouTube ids. */
    fun toTrack(genreLabel: String = "Música"): Track = Track(
        id = "deezer_$id",
        title = title.orEmpty(),
        artist = artist?.name.orEmpty(),
        genre = genreLabel,
        durationSeconds = duration ?: 0,
        artworkUrl = album?.coverXl ?: album?.coverMedium ?: "",
        streamUrl = preview.orEmpty(),
        album = album?.title.orEmpty()
    )
}
