/*
 * Searches tracks for a query by trying remote sources in a fixed order: the YouTube stream
 * resolver first, then the Invidious API, then Deezer. A later source is asked only while results
 * are still empty. Any exception from a source but cancellation is swallowed, so the next source is
 * tried. Matching curated local tracks are then always placed in front, and duplicates by title and
 * artist are dropped. Every track's favorite flag comes from favoritesManager, and the result is
 * always a success.
 */
package com.valbelor.player.data.repository

import com.valbelor.player.data.api.YouTubeStreamResolver
import com.valbelor.player.data.model.Track
import kotlinx.coroutines.CancellationException

internal suspend fun MusicRepository.runSearchTracks(query: String): Result<List<Track>> {
    // A blank query returns an empty success without calling any source.
    if (query.isBlank()) return Result.success(emptyList())

    val results = mutableListOf<Track>()

    // --- CASO 1: Búsqueda Avanzada YouTube Stream Local ---
    try {
        val videoList = YouTubeStreamResolver.searchVideos(query, 25)
        if (videoList.isNotEmpty()) {
            // Drops videos of 45 seconds or less, so a 45-second clip is excluded and a 46-second
            // one is kept.
            val filteredVideos = videoList.filter { it.durationSeconds > 45 }
            val ytResults = filteredVideos.map {
                Track(
                    id = "yt_${it.videoId}",
                    title = it.title,
                    artist = it.author.ifBlank { "Artista" },
                    album = "Música",
                    durationSeconds = it.durationSeconds,
                    artworkUrl = it.thumbnailUrl,
                    streamUrl = "https://yt.mirror.example/latest_version?id=${it.videoId}&itag=140&local=true",
                    isFavorite = favoritesManager.isFavorite("yt_${it.videoId}"),
                    genre = "Hit Oficial"
                )
            }
            results.addAll(ytResults)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {}

    // --- CASO 2: Búsqueda Alternativa Invidious API ---
    if (results.isEmpty()) {
        try {
            val invidiousResponse = invidiousApi.search(query, "video")
            if (invidiousResponse.isSuccessful) {
                val videoList = invidiousResponse.body()
                if (!videoList.isNullOrEmpty()) {
                    // Entries without a videoId are skipped, and a missing length counts as 0, so
                    // those entries fail the 45-second cutoff.
                    val filteredVideos = videoList.filter { !it.videoId.isNullOrBlank() && (it.lengthSeconds ?: 0) > 45 }
                    val invidiousResults = filteredVideos.map { it.toTrack() }.map {
                        it.copy(isFavorite = favoritesManager.isFavorite(it.id))
                    }
                    results.addAll(invidiousResults)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {}
    }

    // --- CASO 3: Carga Rápida Respaldo Deezer ---
    if (results.isEmpty()) {
        try {
            val response = deezerApi.search(query, 25)
            if (response.isSuccessful) {
                // Deezer results get no duration filter, unlike the two video sources.
                val data = response.body()?.data
                if (!data.isNullOrEmpty()) {
                    val apiResults = data.map { it.toTrack() }.map {
                        it.copy(isFavorite = favoritesManager.isFavorite(it.id))
                    }
                    results.addAll(apiResults)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {}
    }

    // --- CASO 4: Buscador Local Respaldo Silencioso ---
    val normalizedQuery = query.lowercase().trim()
    // Splits on space, underscore and hyphen, so "rock-latino mix" gives the tokens rock, latino
    // and mix.
    val tokens = normalizedQuery.split(" ", "_", "-").filter { it.isNotBlank() }

    val fallbackResults = getAllCuratedTracks().filter { track ->
        val normalizedTitle = track.title.lowercase()
        val normalizedArtist = track.artist.lowercase()
        val normalizedGenre = track.genre.lowercase()

        // A substring match of the whole query on title, artist or genre accepts the track at
        // once.
        if (normalizedTitle.contains(normalizedQuery) || normalizedArtist.contains(normalizedQuery) || normalizedGenre.contains(normalizedQuery)) return@filter true

        // Otherwise a track is accepted if any token of three or more characters matches a field,
        // so a two-letter token never matches by itself. One hard-coded prefix is also mapped to
        // an artist name.
        tokens.any { token ->
            (token.length >= 3 &&
                (normalizedTitle.contains(token) || normalizedArtist.contains(token) || normalizedGenre.contains(token))) ||
                (token.startsWith("yesi") && normalizedArtist.contains("yeison"))
        }
    }.map {
        it.copy(isFavorite = favoritesManager.isFavorite(it.id))
    }

    // Eliminar duplicados (las pistas locales van primero)
    val uniqueResults = (fallbackResults + results).distinctBy { (it.title + "_" + it.artist).lowercase() }
    return Result.success(uniqueResults)
}
