/*
 * Searches the primary query restricted to one genre on the caller's chosen page, with the same
 * target and hard cap as the fresh genre search.
 */
package com.valbelor.player.data.repository

import com.valbelor.player.data.model.Genre
import com.valbelor.player.data.model.Track

/**
 * Mezcla por género: consulta principal filtrada por el género, en la página indicada.
 */
internal suspend fun MusicRepository.primaryGenreSearch(
    qPrimary: String,
    genre: Genre,
    pagePrimary: Int,
): List<Track> {
    val specGenre = MusicRepository.MusicQuerySpec(
        query = qPrimary,
        genreLabel = genre.name,
    )
    return safeSearchMusic(specGenre, page = pagePrimary, minDurSec = 60, maxDurSec = 540)
}
