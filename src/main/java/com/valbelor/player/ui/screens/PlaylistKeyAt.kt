/*
 * Adapts an (index, playlist) key function to an index-only one by looking up items[i]; an
 * out-of-range index throws.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.Playlist

/** Lamada estable para el parametro `key` de los items de la lista de playlists. */
private class PlaylistKeyAt(
    private val key: (Int, Playlist) -> Any,
    private val items: List<Playlist>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
