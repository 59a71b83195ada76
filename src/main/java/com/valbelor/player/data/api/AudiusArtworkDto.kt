/*
 * Maps Audius artwork JSON to one nullable image URL per pixel-size key.
 */
package com.valbelor.player.data.api

import com.google.gson.annotations.SerializedName

data class AudiusArtworkDto(
    @SerializedName("150x150")  val url150: String?,
    @SerializedName("480x480")  val url480: String?,
    @SerializedName("1000x1000") val url1000: String?
)
