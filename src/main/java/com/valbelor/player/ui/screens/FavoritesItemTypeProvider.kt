/*
 * Gives a content type for each row; every row shares one type.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.Track

internal class FavoritesItemTypeProvider(private val items: List<Track>) : (Int) -> Any? {
    final override operator fun invoke(index: Int): Any? {
        // Reading the item still throws for an index outside the list, even though the type is
        // always null.
        items[index]
        return null
    }
}
