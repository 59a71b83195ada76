/*
 * Keys items by track id plus index, e.g. "7_2", so a repeated track still gets distinct keys.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.Track

private object TrackIdWithIndexKey : (Int, Track) -> Any {
    override fun invoke(index: Int, track: Track): Any =
        "${track.id}_$index"
}
