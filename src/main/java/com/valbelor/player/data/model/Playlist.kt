/*
 * Models a named playlist whose total length is summed from its tracks' durations and shown as
 * hours and minutes.
 */
package com.valbelor.player.data.model

import java.util.UUID

data class Playlist(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val description: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val tracks: List<Track> = emptyList()
) {
    val totalDurationSeconds: Int get() = tracks.sumOf { it.durationSeconds }

    fun formattedTotalDuration(): String {
        val total = totalDurationSeconds
        val hours = total / 3600
        // For example, 3725 seconds gives "1 h 2 min", and leftover seconds are dropped.
        val minutes = (total % 3600) / 60
        return when {
            hours > 0 -> "$hours h $minutes min"
            else -> "$minutes min"
        }
    }
}
