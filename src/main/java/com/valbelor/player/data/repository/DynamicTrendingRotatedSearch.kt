/*
 * Fetches the second trending slice by searching spec on a page chosen from rot and
 * spec.maxPage.
 */
package com.valbelor.player.data.repository

import com.valbelor.player.data.model.Track

/** Second slice: same spec, rotated page. */
internal suspend fun MusicRepository.dynamicTrendingRotatedSearch(
    spec: MusicRepository.MusicQuerySpec,
    rot: Int,
): List<Track> {
    val page = positiveMod(rot + 1, spec.maxPage) + 1
    return safeSearchMusic(spec, page)
}
