/*
 * Fetches the second trending slice by searching specB on a page chosen from rot and
 * specB.maxPage.
 */
package com.valbelor.player.data.repository

import com.valbelor.player.data.model.Track

/** Second slice: same spec, rotated page. */
internal suspend fun MusicRepository.dynamicTrendingRotatedSearch(
    specB: MusicRepository.MusicQuerySpec,
    rot: Int,
): List<Track> {
    val pageB = positiveMod(rot + 1, specB.maxPage) + 1
    return safeSearchMusic(specB, pageB)
}
