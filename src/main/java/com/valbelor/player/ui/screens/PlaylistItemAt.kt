/*
 * Returns null for every index, so all items share one content type; reading items[i] still throws
 * on an out-of-range index.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.Playlist

/** Lamada estable para el `contentType` de los items de la lista de playlists. */
private class PlaylistItemAt(
    private val items: List<Playlist>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
