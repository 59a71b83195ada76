/*
 * Immutable genre record holding display text, an API query string and start and end colours as
 * Long; isColombian defaults to false.
 */
package com.valbelor.player.data.model

data class Genre(
    val id: String,
    val name: String,
    val emoji: String,
    val description: String,
    val apiQuery: String,
    val startColor: Long,
    val endColor: Long,
    val isColombian: Boolean = false
)
