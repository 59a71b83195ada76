/*
 * Maps each track to its id, for use as a list item key.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.Track

internal object TrackIdSelector : (Track) -> Any {
    override fun invoke(track: Track): Any {
        return track.id
    }
}
