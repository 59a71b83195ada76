package com.valbelor.player.data.model

/**
 * Quick-access entry pairing a track with its display label.
 */
data class QuickAccessItem(
    val track: Track,
    val displayName: String
)
