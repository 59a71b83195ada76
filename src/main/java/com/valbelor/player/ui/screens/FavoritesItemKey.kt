/*
 * Builds lazy-list item keys from the track id and the position.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.Track

internal object FavoritesItemKey : (Int, Track) -> Any {
    final override operator fun invoke(index: Int, track: Track): Any {
        // For example, id "a1" at index 3 gives "a1_3", so the same track at two positions still
        // gets distinct keys.
        return track.id + "_" + index
    }
}
