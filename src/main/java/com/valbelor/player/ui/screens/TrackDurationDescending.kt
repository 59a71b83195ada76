/*
 * Comparator that ranks tracks by descending duration.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.Track

/** Orders tracks from longest to shortest duration. */
class TrackDurationDescending : Comparator<Track> {
    /**
     * Swapped arguments reverse natural order; equal durations give zero.
     */
    override fun compare(a: Track, b: Track): Int =
        compareValues(b.durationSeconds, a.durationSeconds)
}
