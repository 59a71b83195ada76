/*
 * Gives a null content type for every item, but reads items[index] first, so an out-of-range index
 * throws.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.Track

private class IndexedTrackContentType(
    private val items: List<Track>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }

}
