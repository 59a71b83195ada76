package com.valbelor.player.data.repository

import com.valbelor.player.data.model.Track

/** Third slice: personalized spec, first page. */
internal suspend fun MusicRepository.dynamicTrendingPersonalizedSearch(
    personalizedSpec: MusicRepository.MusicQuerySpec,
): List<Track> = safeSearchMusic(personalizedSpec, 1)
