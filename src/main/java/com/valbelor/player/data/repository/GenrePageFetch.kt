/*
 * Loads a later page of tracks for a genre, and hands page 1 or lower to getTracksByGenre. Later
 * pages pick two queries from a genre-specific pool, offset by a shared rotation counter. Both
 * searches run at the same time, and their results are then interleaved, de-duplicated and
 * reordered. Any exception becomes a failed Result. Each returned track gets its favorite flag
 * from favoritesManager.
 */
package com.valbelor.player.data.repository

import com.valbelor.player.data.model.Genre
import com.valbelor.player.data.model.Track
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun MusicRepository.getTracksByGenrePage(page: Int, genre: Genre): Result<List<Track>> {
    if (page <= 1) return getTracksByGenre(genre)
    return try {
        // The counter moves on every call, so loading the same page again picks different queries.
        val rotationSeed = genreRotation.getAndIncrement()
        val genreQueries = if (genre.isColombian) listOf(
            "${genre.apiQuery} canciones",
            "${genre.apiQuery} éxitos",
            "lo mejor de ${genre.apiQuery}",
            "${genre.apiQuery} clásicos colombianos",
            "${genre.apiQuery} musica colombiana",
            "${genre.apiQuery} mejores canciones"
        ) else listOf(
            "${genre.apiQuery} songs",
            "${genre.apiQuery} éxitos",
            "best ${genre.apiQuery} hits",
            "${genre.apiQuery} canciones",
            "${genre.apiQuery} playlist music",
            "top ${genre.apiQuery} tracks"
        )
        // Each page pulls from two queries of the pool, rotated per call and per page.
        val topicIndex = positiveMod(rotationSeed + (page - 2) * 2, genreQueries.size)
        val secondIdx = positiveMod(topicIndex + 3, genreQueries.size)
        // Grows by one every six pages: pages 2 to 7 give 1 and page 8 gives 2. The second search
        // uses one more.
        val offsetBase = ((page - 2) / genreQueries.size + 1)
        val lists = coroutineScope {
            val a = async { safeSearchMusic(MusicRepository.MusicQuerySpec(genreQueries[topicIndex], genreLabel = genre.name), offsetBase, 60, 600) }
            val b = async { safeSearchMusic(MusicRepository.MusicQuerySpec(genreQueries[secondIdx], genreLabel = genre.name), offsetBase + 1, 60, 600) }
            listOf(a.await(), b.await())
        }
        var tracks = interleaveAndJitter(lists, rotationSeed + page)
        val seen = HashSet<String>()
        // Keeps only the first track for each lowercased title and artist, because HashSet.add
        // returns false for a repeated key.
        tracks = tracks.filter { t ->
            val key = "${t.title.lowercase()}_${t.artist.lowercase()}"
            seen.add(key)
        }
        tracks = prioritizeUnseen(tracks, recentlyShownGenreIds, 300, 24)
        Result.success(tracks.map { it.copy(isFavorite = favoritesManager.isFavorite(it.id)) })
    } catch (e: Exception) {
        Result.failure(e)
    }
}
