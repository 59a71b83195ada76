/*
 * Generic Gson wrapper; data stays null when the JSON lacks that field.
 */
package com.valbelor.player.data.api

import com.google.gson.annotations.SerializedName

data class AudiusResponse<T>(
    @SerializedName("data") val data: List<T>?,
    @SerializedName("latest_chain_block") val latestBlock: Long?
)
