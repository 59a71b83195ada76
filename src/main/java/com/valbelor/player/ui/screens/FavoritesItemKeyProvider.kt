/*
 * Adapts a key function of index and track to the index-only key callback that a lazy list uses.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.Track

internal class FavoritesItemKeyProvider(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>
) : (Int) -> Any {
    final override operator fun invoke(index: Int): Any {
        // An out-of-range index throws before the key function runs.
        return key.invoke(index, items[index])
    }
}
