package com.valbelor.player.data.repository

import com.valbelor.player.data.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Runs the three slices in parallel and waits for all of them. */
internal suspend fun CoroutineScope.dynamicTrendingBuckets(
    repository: MusicRepository,
    specA: MusicRepository.MusicQuerySpec,
    specB: MusicRepository.MusicQuerySpec,
    rot: Int,
    personalizedSpec: MusicRepository.MusicQuerySpec,
): List<List<Track>> = listOf(
    async { repository.dynamicTrendingBucket(specA, rot) },
    async { repository.dynamicTrendingRotatedSearch(specB, rot) },
    async { repository.dynamicTrendingPersonalizedSearch(personalizedSpec) },
).awaitAll()
