/*
 * A key selector that returns a track's id for lazy-list item keys.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.Track

internal val TrackIdSelector: (Track) -> Any = {
    it.id
}
