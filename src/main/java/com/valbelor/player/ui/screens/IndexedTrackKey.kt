/*
 * Turns an (index, track) key function into an index-only one by looking up items[index].
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.Track

private class IndexedTrackKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])

}
