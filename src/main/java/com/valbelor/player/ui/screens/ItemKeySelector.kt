/*
 * Turns a per-track key function into a per-index one by reading items[index], which throws for an
 * index out of range.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.Track

internal class ItemKeySelector(
    private val key: (Track) -> Any,
    private val items: List<Track>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
