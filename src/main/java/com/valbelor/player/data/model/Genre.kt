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
    val artistHint: String,
    val colorStart: Long,
    val colorEnd: Long,
    val isColombian: Boolean = false
) {
    /** The text the music services are searched with: the genre's artist hint. */
    val apiQuery: String get() = artistHint
}
