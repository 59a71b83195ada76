/*
 * One Audius track as the API returns it, with its uploader and artwork. toTrack streams it through
 * the Audius stream endpoint of the same API host.
 */
package com.valbelor.player.data.api

import com.google.gson.annotations.SerializedName
import com.valbelor.player.data.model.Track

data class AudiusUserDto(@SerializedName("name") val name: String?)

data class AudiusTrackDto(
    @SerializedName("id") val id: String,
    @SerializedName("title") val title: String?,
    @SerializedName("duration") val duration: Int?,
    @SerializedName("user") val user: AudiusUserDto?,
    @SerializedName("artwork") val artwork: AudiusArtworkDto?
) {
    /** The "audius_track_" prefix keeps short Audius ids from passing for YouTube ids. */
    fun toTrack(genreLabel: String): Track = Track(
        id = "audius_track_$id",
        title = title.orEmpty(),
        artist = user?.name.orEmpty(),
        genre = genreLabel,
        durationSeconds = duration ?: 0,
        artworkUrl = artwork?.url480 ?: artwork?.url1000 ?: artwork?.url150 ?: "",
        streamUrl = "https://api.audius.co/v1/tracks/$id/stream?app_name=TitoMusic"
    )
}
