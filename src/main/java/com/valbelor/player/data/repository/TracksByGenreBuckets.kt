/*
 * Runs the primary and fresh genre searches concurrently in the caller's scope and returns both
 * lists.
 */
package com.valbelor.player.data.repository

import com.valbelor.player.data.model.Genre
import com.valbelor.player.data.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Parallel: main genre mix + fresh slice of the last month. */
suspend fun CoroutineScope.tracksByGenreBuckets(
    repository: MusicRepository,
    qPrimary: String,
    genre: Genre,
    pagePrimary: Int,
    qFresh: String,
    rot: Int,
): List<List<Track>> {
    val primaryAsync = async { repository.primaryGenreSearch(qPrimary, genre, pagePrimary) }
    val freshAsync = async { repository.freshGenreSearch(qFresh, rot, genre) }
    // Both searches are already running, so this await order costs nothing. Only the returned
    // order matters: fresh first, then primary.
    val fresh = freshAsync.await()
    val primary = primaryAsync.await()
    return listOf(fresh, primary)
}
