/*
 * Searches one genre for tracks published in the last month. The parity of rot switches between
 * sorting by views and the default order.
 */
package com.valbelor.player.data.repository

import com.valbelor.player.data.model.Genre
import com.valbelor.player.data.model.Track

/**
 * Publicación reciente de este género (último mes).
 * Si [MusicQuerySpec.sortBy] = "views", ordena por más escuchadas entre lo reciente.
 */
internal suspend fun MusicRepository.freshGenreSearch(
    qFresh: String,
    rot: Int,
    genre: Genre,
): List<Track> {
    // An even rot such as 4 sorts by views, while rot 3 or -3 leaves sort null, because -3 % 2 is
    // -1, not 0.
    val spec = MusicRepository.MusicQuerySpec(
        query = qFresh,
        sortBy = if (rot % 2 == 0) "views" else null,
        date = "month",
        genreLabel = genre.name,
    )
    return safeSearchMusic(spec = spec, page = 1, minDurSec = 60, maxDurSec = 540)
}
