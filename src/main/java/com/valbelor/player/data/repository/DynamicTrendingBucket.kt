/*
 * Searches one query bucket at a page chosen by rotation.
 */
package com.valbelor.player.data.repository

import com.valbelor.player.data.model.Track

/**
 * With rot 5 and maxPage 3, this searches page 3.
 */
internal suspend fun MusicRepository.dynamicTrendingBucket(
    spec: MusicRepository.MusicQuerySpec,
    rot: Int
): List<Track> = safeSearchMusic(
    spec,
    1 + positiveMod(rot, spec.maxPage)
)
