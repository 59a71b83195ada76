/*
 * Turns the Audius trending list into app tracks and keeps only those of moderate length.
 */
package com.valbelor.player.data.repository

import com.valbelor.player.data.model.Track

/**
 * Asks for 16 tracks, so after the filter on 75 to 480 seconds the list can be shorter.
 */
internal suspend fun MusicRepository.dynamicTrendingAudiusTracks(): List<Track> =
    runCatching { audiusApi.getTrendingTracks(limit = 16) }
        .getOrNull()
        ?.takeIf { it.isSuccessful }
        ?.body()
        ?.data
        ?.map { it.toTrack("Tendencia") }
        ?.filter { it.durationSeconds in 75..480 }
        // Any failure or empty answer yields an empty list.
        .orEmpty()
