/*
 * Builds the later pages of the endless Trending feed by running two searches at once over entries
 * of a shared query pool, then mixing the results, dropping repeats, moving recently shown tracks
 * back and flagging favorites. The page number and a shared rotation counter together choose which
 * pool entries and which result pages are searched.
 */
package com.valbelor.player.data.repository

import com.valbelor.player.data.model.Track
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Fetches one rotating page of the infinite Trending feed: two buckets per
 * call.
 */
internal suspend fun MusicRepository.dynamicTrendingMoreFetch(page: Int): Result<List<Track>> {
        // The first page comes from the regular trending fetch.
        if (page <= 1) return getDynamicTrendingTracks()
        return try {
            // Reads and advances the shared counter, so fetching the same page twice starts from a
            // different slot.
            val rot = trendingRotation.getAndIncrement()
            // With a pool of 10, page 3 and rot 5, this gives (1*3+5) = 8, so slot 8 is used and
            // the partner is slot 2.
            val slot = positiveMod((page - 2) * 3 + rot, dynamicTrendingPool.size)
            val partner = positiveMod(slot + 4, dynamicTrendingPool.size)
            // Each full pass over the pool moves on to the next result page.
            val cycle = (page - 2) / dynamicTrendingPool.size
            // The scope waits for both searches. If either one throws, the exception leaves the
            // scope and the catch below turns it into a failed Result.
            val tracks = coroutineScope {
                listOf(
                    async { safeSearchMusic(dynamicTrendingPool[slot], 1 + cycle) },
                    async { safeSearchMusic(dynamicTrendingPool[partner], 2 + cycle) }
                ).awaitAll()
            }
                // Mix the two buckets...
                .let { interleaveAndJitter(it, rot + page) }
                // ...drop repeats of the same title and artist...
                .distinctBy { "${it.title.lowercase(Locale.ROOT)}_${it.artist.lowercase(Locale.ROOT)}" }
                // ...put tracks not shown recently first...
                .let { prioritizeUnseen(it, recentlyShownTrendingIds, maxRemembered = 240, rememberTopCount = 20) }
                // ...and mark the favorites.
                .map { it.copy(isFavorite = favoritesManager.isFavorite(it.id)) }
            // The list may be shorter than the two buckets combined, because repeats are dropped.
            Result.success(tracks)
        } catch (e: Exception) {
            Result.failure(e)
        }
}
